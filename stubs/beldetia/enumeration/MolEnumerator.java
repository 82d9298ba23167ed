/* Working replacement for the toolkit's molecule enumerator type (beldetia.enumeration.MolEnumerator), written from its callers in
   beldetia SSS. Only the type; MarkushEnumeratorFactory creates the enumerators. */
package beldetia.enumeration;

import beldetia.struc.Molecule;

/**
 * Hands out enumerated structures one by one.
 */
public abstract class MolEnumerator {

    /**
     * @return true if there are more structures
     */
    public abstract boolean hasMoreElements();

    /**
     * @return the next structure
     */
    public abstract Molecule nextElement();
}
