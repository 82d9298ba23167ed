package beldetia.sss.search.rg;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Tool to map enumerated molecules with their source mols.
 * Uses 'enumMapping' properties.
 */
public class EnumerationMapper {
    private static final String ENUM_MAPPING = "enumMapping";
    
    /** Label enumerated items.
     * @param mol enumerated molecule
     */
    public static void mark(Molecule mol) {
        // Numbers atoms 0, 1, 2... in graph-union order, so after the search each atom still
        // carries its position in the enumerated molecule.
        int n = 0;
        for (MolAtom atom : mol.getGraphUnion().getAtomArray()) {
            atom.putProperty(ENUM_MAPPING, n++);
        }
    }
    
    /** Extract atom to atom mapping from enumerated molecule.
     * @param mol enumerated molecule
     * @return atom array
     */
    public static int[] getMapping(Molecule mol) {
        int[] ret = new int[mol.getGraphUnion().getAtomCount()];
        int i = 0;
        for (MolAtom atom : mol.getAtomArray()) {
            // An atom without the label, such as one added after mark, makes the whole mapping
            // null.
            if (!atom.containsPropertyKey(ENUM_MAPPING)) {
                return null;
            } else {
                ret[i++] = (Integer)atom.getProperty(ENUM_MAPPING);
            }
        }
        return ret;
    }
    
    
}
