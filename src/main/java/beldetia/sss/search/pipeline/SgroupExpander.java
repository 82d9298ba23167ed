/*
 * Before passing either stack on, pushes an SGROUP_EXPANDED layer built from the simplified form
 * of the stack's top molecule, with contracted superatom-like Sgroups expanded. Both query and
 * target therefore reach the delegate with the same kind of top layer.
 */
package beldetia.sss.search.pipeline;

import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * Adds a new fully expanded layer to both the query and the target stacks.
 */
public class SgroupExpander extends AbstractDelegatorSearchElement {

    public SgroupExpander(SearchSettings settings, BaseMolSearchPipelineElement delegate) {
        super(delegate);
    }

    @Override
    public void setTargetMolStack(MolStack molStack) {
        addExpandedLayer(molStack);
        delegate.setTargetMolStack(molStack);
    }

    @Override
    public void setQueryMolStack(MolStack queryMolStack) {
        addExpandedLayer(queryMolStack);
        delegate.setQueryMolStack(queryMolStack);
    }

    private void addExpandedLayer(MolStack molStack) {
        final Molecule origMol = molStack.peekMol();
        final Molecule mol = expandSgroups(origMol.getSimplifiedMolecule());
        // The layer is added even when nothing was expanded, so the layer always exists.
        molStack.addLayer(MolStack.LayerName.SGROUP_EXPANDED, mol);
    }

    private static Molecule expandSgroups(Molecule mol) {
        // The clone is kept only if expandSgroups reports success; otherwise the simplified
        // molecule is used unchanged.
        if (hasContractedSuperAtomSgroup(mol.getSgroupArray())) {
            Molecule expanded = mol.cloneMolecule();
            if (expanded.expandSgroups()) {
                mol = expanded;
            }
        }
        return mol;
    }

    // true if a type 0 or 1 Sgroup is not in the expanded (1) state
    private static boolean hasContractedSuperAtomSgroup(Sgroup[] sgroups) {
        for (Sgroup sgroup : sgroups) {
            if ((sgroup.getType() == 0 || sgroup.getType() == 1) &&
                    sgroup.getXState() != 1) {
                return true;
            }
        }
        return false;
    }
}
