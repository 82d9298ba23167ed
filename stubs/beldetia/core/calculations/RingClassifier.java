/* Working replacement for the toolkit's ring classifier interface (beldetia.core.calculations.RingClassifier), written from its callers in beldetia SSS. */
package beldetia.core.calculations;

import beldetia.struc.Molecule;

/**
 * Classifies the atoms and bonds of a molecule as ring members or not.
 */
public interface RingClassifier {

    /**
     * Classifies the atoms (and bonds) of a molecule; the answers refer to it until the next call.
     * @param mol the molecule (its graph union)
     */
    void classify(Molecule mol);

    /**
     * @param atomIndex atom index in the classified molecule
     * @return true if the atom is in a ring
     */
    boolean isRingAtom(int atomIndex);
}
