/* Working replacement for the toolkit's Markush enumerator factory (beldetia.enumeration.MarkushEnumeratorFactory), written from its
   callers in beldetia SSS. Markush enumeration itself is not available: createEnumerator throws UnsupportedOperationException, so
   the flags and the licence environment, which only steer the enumeration, are not kept. */
package beldetia.enumeration;

import beldetia.struc.Molecule;

/**
 * Creates enumerators of Markush structures.
 */
public class MarkushEnumeratorFactory {

    /**
     * @param flags the enumeration flags
     */
    public MarkushEnumeratorFactory(int flags) {
    }

    /**
     * Sets the licence environment of the enumerators.
     * @param licenseEnvironment the environment
     */
    public void setLicenseEnvironment(String licenseEnvironment) {
    }

    /**
     * Creates an enumerator of the Markush features around the given atoms.
     * @param mol the Markush structure
     * @param atoms the atom indexes whose features are enumerated
     * @return the enumerator
     */
    public MolEnumerator createEnumerator(Molecule mol, int[] atoms) {
        throw new UnsupportedOperationException("Markush enumeration: not available");
    }
}
