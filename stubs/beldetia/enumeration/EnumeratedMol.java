/* Working replacement for the toolkit's enumerated molecule record (beldetia.enumeration.EnumeratedMol), written from its callers in beldetia SSS. */
package beldetia.enumeration;

import beldetia.struc.Molecule;

/**
 * One structure produced by an enumerator, with the map of its atoms back to the root of the enumerated molecule.
 */
public class EnumeratedMol {
    private final Molecule mol;
    private final int[] enumToOrigRootIndexMap;

    /**
     * @param mol the enumerated structure
     * @param enumToOrigRootIndexMap for each atom of the structure the index of the root atom it comes from, -1 if none
     */
    public EnumeratedMol(Molecule mol, int[] enumToOrigRootIndexMap) {
        this.mol = mol;
        this.enumToOrigRootIndexMap = enumToOrigRootIndexMap;
    }

    /**
     * @return the enumerated structure
     */
    public Molecule getMol() {
        return mol;
    }

    /**
     * @return for each atom of the structure the index of the root atom it comes from, -1 if none
     */
    public int[] getEnumToOrigRootIndexMap() {
        return enumToOrigRootIndexMap;
    }
}
