/* Working replacement for the toolkit's selection graph (beldetia.struc.SelectionMolecule), written from its callers in beldetia SSS. */
package beldetia.struc;

/**
 * A view on atoms and bonds of another molecule: the same objects, which keep their parent molecule.
 */
public class SelectionMolecule extends MoleculeGraph {

    /** Creates an empty selection. */
    public SelectionMolecule() {
    }

    @Override
    protected boolean ownsAtoms() {
        return false;
    }
}
