/* Working replacement for the toolkit's ring bond classifier (beldetia.core.calculations.BondClassifier), written from its callers in beldetia SSS. */
package beldetia.core.calculations;

import org.openscience.cdk.ringsearch.RingSearch;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import beldetia.struc.Molecule;

/**
 * Ring atoms and ring bonds of a molecule's graph union, found by CDK's ring search on the connection table.
 */
public class BondClassifier implements RingClassifier {

    private RingSearch rings;
    private int[][] ctab;
    private int atomCount;

    /** Creates a classifier; call {@link #classify(Molecule)} before asking. */
    public BondClassifier() {
    }

    @Override
    public void classify(Molecule mol) {
        ctab = mol.getGraphUnion().getCtab();
        atomCount = ctab.length;
        rings = new RingSearch(SilentChemObjectBuilder.getInstance().newAtomContainer(), ctab);
    }

    @Override
    public boolean isRingAtom(int atomIndex) {
        return atomIndex >= 0 && atomIndex < atomCount && rings.cyclic(atomIndex);
    }

    /**
     * @param a first atom index
     * @param b second atom index
     * @return true if the two atoms are bound and the bond is in a ring
     */
    public boolean isRingBond(int a, int b) {
        if (a < 0 || b < 0 || a >= atomCount || b >= atomCount) {
            return false;
        }
        for (int n : ctab[a]) {
            if (n == b) {
                return rings.cyclic(a, b);
            }
        }
        return false;
    }
}
