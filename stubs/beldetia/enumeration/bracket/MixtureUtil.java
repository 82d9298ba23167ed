/* Working replacement for the toolkit's mixture S-group helpers (beldetia.enumeration.bracket.MixtureUtil), written from its callers in beldetia SSS. */
package beldetia.enumeration.bracket;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * Tells mixture S-groups apart. Mixture S-group types: 12 component, 13 mixture (unordered), 14 formulation (ordered).
 */
public class MixtureUtil {

    private static final int[] MIXTURE_TYPES = {12, 13, 14};

    private MixtureUtil() {
    }

    /**
     * Tells whether an S-group is a mixture S-group (component, mixture or formulation).
     * @param sg the S-group
     * @return true for a mixture type
     */
    public static boolean isMixForSgroup(Sgroup sg) {
        return ArrayTools.contains(MIXTURE_TYPES, sg.getType());
    }

    /**
     * Tells whether the molecule has a mixture S-group.
     * @param mol the molecule
     * @return true if it has one
     */
    public static boolean hasComponentSgroup(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (isMixForSgroup(mol.getSgroup(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the mixture S-group types to the vector.
     * @param types the vector to fill
     */
    public static void getRelevantTypes(IntVector types) {
        PolymerUtil.addTypes(MIXTURE_TYPES, types);
    }

    /**
     * Returns the order number of a component in an ordered mixture, as the molfile gives it (V2000 M  SNC, V3000 COMPNO).
     * @param sg the S-group
     * @return the order number, -1 if it has none
     */
    public static int getComponentNum(Sgroup sg) {
        return sg.getComponentNumber();
    }
}
