/* Working replacement for the toolkit's polymer S-group helpers (beldetia.enumeration.bracket.PolymerUtil), written from its callers in beldetia SSS.
   The flip state it answers is the one the molfile reader records on a repeating unit from the crossing bond correspondence
   of a ladder-type polymer (V2000 M  CRS, V3000 XBCORR); units without one read as not flipped. */
package beldetia.enumeration.bracket;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

/**
 * Tells polymer S-groups apart. Polymer S-group types: 2 (repeating unit), 3 and 11 (the types the polymer code of the search
 * handles). A repeating unit whose subscript is a number or a range ("3", "1-3", "2,4") is a Markush repetition, not a polymer.
 */
public class PolymerUtil {

    private static final int[] POLYMER_TYPES = {2, 3, 11};

    private PolymerUtil() {
    }

    /**
     * Tells whether an S-group is a polymer S-group.
     * @param sg the S-group
     * @return true for a polymer type that is not a Markush repetition
     */
    public static boolean isPolymerSgroup(Sgroup sg) {
        return ArrayTools.contains(POLYMER_TYPES, sg.getType())
                && !(sg instanceof RepeatingUnitSgroup && isRepetitionRange(sg.getSubscript()));
    }

    // digits with '-' and ',' only, e.g. "3", "1-3", "2,4"
    private static boolean isRepetitionRange(String subscript) {
        if (subscript == null || subscript.isEmpty()) {
            return false;
        }
        for (int i = 0; i < subscript.length(); i++) {
            char c = subscript.charAt(i);
            if (!Character.isDigit(c) && c != '-' && c != ',') {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether the molecule has a polymer S-group.
     * @param mol the molecule
     * @return true if it has one
     */
    public static boolean hasPolymerSgroup(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (isPolymerSgroup(mol.getSgroup(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the polymer S-group types to the vector.
     * @param types the vector to fill
     */
    public static void getRelevantTypes(IntVector types) {
        addTypes(POLYMER_TYPES, types);
    }

    /** Adds the types the vector does not hold yet. */
    static void addTypes(int[] add, IntVector types) {
        for (int t : add) {
            if (!types.contains(t)) {
                types.add(t);
            }
        }
    }

    /**
     * Returns the flip state of a polymer bracket: 1 if a ladder-type repeating unit pairs its first head bond with its second
     * tail bond, else 0 (not flipped).
     * @param sg the S-group
     * @return the flip state
     */
    public static int getFlipping(Sgroup sg) {
        return sg instanceof RepeatingUnitSgroup ? ((RepeatingUnitSgroup) sg).getFlipping() : 0;
    }
}
