/* Plain stand-in for the toolkit's hit display helper (beldetia.util.HitDisplayUtil), written from its callers in beldetia SSS.
   Its only caller colours a hit for a debug log (MarkushSGSearch.logAmbiguousHit) and reads nothing back, so color() changes
   nothing: it neither colours atoms nor aligns the molecules. */
package beldetia.util;

import beldetia.struc.Molecule;

/**
 * Hit display helper (display only).
 */
public class HitDisplayUtil {

    private HitDisplayUtil() {
    }

    /**
     * Would colour the hit atoms of the target for display. This stand-in leaves both molecules unchanged:
     * colouring is for display only and no search result depends on it.
     * @param query the query
     * @param target the target
     * @param hit target atom index for each query atom
     * @param options the colouring options
     */
    public static void color(Molecule query, Molecule target, int[] hit, HitColoringAndAlignmentOptions options) {
    }
}
