/* Working replacement for the toolkit's R-group logic helpers (beldetia.util.RgUtil), written from its callers in beldetia SSS. */
package beldetia.util;

import beldetia.struc.RgMolecule;

/**
 * Reads the R-group logic (rest H, if-then dependency) of an R-group molecule.
 */
public class RgUtil {

    private RgUtil() {
    }

    /**
     * Tells whether an R-group has the rest-H condition: its R atoms that match no member must be hydrogen.
     * @param mol the R-group molecule
     * @param i the R-group index (0 to getRgroupCount()-1)
     * @return true if rest H is set
     */
    public static boolean isRestH(RgMolecule mol, int i) {
        return mol.getRlogicRestH(i);
    }

    /**
     * Returns the R-group an R-group depends on (if this R-group occurs, that one must occur too).
     * @param mol the R-group molecule
     * @param i the R-group index (0 to getRgroupCount()-1)
     * @return the id of the R-group it depends on, 0 if none
     */
    public static int getDependency(RgMolecule mol, int i) {
        return mol.getRlogicIfThen(i);
    }
}
