/* Working replacement for the toolkit's Markush structure checks (beldetia.markush.MarkushCheckerUtil), written from its callers in
   beldetia SSS. Only the type: deciding whether a Markush target can be searched belongs to Markush target search and throws
   UnsupportedOperationException. */
package beldetia.markush;

import beldetia.struc.Molecule;

/**
 * Checks of Markush structures.
 */
public class MarkushCheckerUtil {

    private MarkushCheckerUtil() {
    }

    /**
     * Tells whether a Markush structure can be searched as a target.
     * @param markush the Markush structure
     * @return true if searchable
     */
    public static boolean isSearchable(Molecule markush) {
        throw new UnsupportedOperationException("Markush structure check: not available");
    }
}
