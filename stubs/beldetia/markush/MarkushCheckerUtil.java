/* Working replacement for the toolkit's Markush structure checks (beldetia.markush.MarkushCheckerUtil), written from its callers in
   beldetia SSS. */
package beldetia.markush;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Checks of Markush structures.
 */
public class MarkushCheckerUtil {

    private MarkushCheckerUtil() {
    }

    /**
     * Tells whether a Markush structure can be searched as a target: its Markush features are R-groups, atom lists, bond lists,
     * link nodes, repeating units with a repetition range, multicentre S-groups and homology groups only. NOT lists cannot be
     * expanded into a Supergraph.
     * @param markush the Markush structure
     * @return true if searchable
     */
    public static boolean isSearchable(Molecule markush) {
        MoleculeGraph g = markush.getGraphUnion();
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            if (a.getAtno() == 129 || a.getAtno() == 128 && a.getList() == null) {
                return false;
            }
        }
        return true;
    }
}
