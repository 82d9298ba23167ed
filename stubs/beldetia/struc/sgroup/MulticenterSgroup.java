/* Working replacement for the toolkit's multicentre S-group (beldetia.struc.sgroup.MulticenterSgroup), written from its callers in beldetia SSS. */
package beldetia.struc.sgroup;

import java.util.Map;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * A multicentre S-group: a central atom (atom number 137) that stands for a bond to one of the S-group's atoms.
 */
public class MulticenterSgroup extends Sgroup {

    private MolAtom centralAtom;

    /**
     * Creates a multicentre S-group.
     * @param parent the molecule it belongs to
     * @param type the S-group type code
     */
    public MulticenterSgroup(Molecule parent, int type) {
        super(parent, type);
    }

    @Override
    protected Sgroup newInstance(Molecule parent) {
        return new MulticenterSgroup(parent, getType());
    }

    @Override
    protected void copySpecial(Sgroup s, Map<MolAtom, MolAtom> map) {
        MolAtom c = ((MulticenterSgroup) s).centralAtom;
        centralAtom = c == null ? null : map.get(c);
    }

    /** @return the central atom (137), null if none */
    public MolAtom getCentralAtom() {
        return centralAtom;
    }

    /** @param a the central atom (137) */
    public void setCentralAtom(MolAtom a) {
        centralAtom = a;
    }

    /** @return true if the central atom has a bond that is not coordinate (type 9) */
    public boolean hasNonCoordinateBond() {
        if (centralAtom == null) {
            return false;
        }
        for (int i = 0; i < centralAtom.getBondCount(); i++) {
            if (centralAtom.getBond(i).getType() != 9) {
                return true;
            }
        }
        return false;
    }
}
