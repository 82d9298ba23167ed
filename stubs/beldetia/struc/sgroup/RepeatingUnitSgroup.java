/* Working replacement for the toolkit's repeating unit S-group (beldetia.struc.sgroup.RepeatingUnitSgroup), written from its callers in beldetia SSS. */
package beldetia.struc.sgroup;

import java.util.Map;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * A repeating unit (polymer) S-group. Its crossing bonds split into head and tail bonds: the first half of
 * {@link #findCrossingBonds()} is the head, the second half the tail; four crossing bonds make a ladder polymer.
 * Each end is given as two slots (the search reads both), the second one null for a unit with one bond per end.
 */
public class RepeatingUnitSgroup extends Sgroup {

    private int flipping;

    /**
     * Creates a repeating unit S-group.
     * @param parent the molecule it belongs to
     * @param type the S-group type code (2 for a plain repeating unit)
     */
    public RepeatingUnitSgroup(Molecule parent, int type) {
        super(parent, type);
    }

    @Override
    protected Sgroup newInstance(Molecule parent) {
        return new RepeatingUnitSgroup(parent, getType());
    }

    @Override
    protected void copySpecial(Sgroup s, Map<MolAtom, MolAtom> map) {
        flipping = ((RepeatingUnitSgroup) s).flipping;
    }

    /** @return the flip state of a ladder-type unit: 1 if its first head bond pairs with its second tail bond, else 0 */
    public int getFlipping() {
        return flipping;
    }

    /** @param flipping the flip state of a ladder-type unit: 1 if its first head bond pairs with its second tail bond */
    public void setFlipping(int flipping) {
        this.flipping = flipping;
    }

    /** @return the head crossing bonds: the first half of the crossing bonds, in two slots */
    public MolBond[] getHeadCrossingBonds() {
        return end(0);
    }

    /** @return the tail crossing bonds: the second half of the crossing bonds, in two slots */
    public MolBond[] getTailCrossingBonds() {
        return end(1);
    }

    private MolBond[] end(int which) {
        MolBond[] x = findCrossingBonds();
        int half = x.length / 2;
        MolBond[] res = new MolBond[Math.max(2, half)];
        System.arraycopy(x, which * half, res, 0, half);
        return res;
    }

    /** @return true if the unit has four crossing bonds (a ladder-type polymer) */
    public boolean containsLadderTypePolymer() {
        return findCrossingBonds().length == 4;
    }
}
