/* Working replacement for the common part of the toolkit's cis/trans, axial and atropisomeric stereo descriptors
   (beldetia.struc), written from their callers in beldetia SSS. */
package beldetia.struc;

import java.util.Arrays;

/**
 * A stereo descriptor with two stereo active parts. Its value refers to the first ligand of each part.
 */
public abstract class TwoPartStereoDescriptor implements CIPStereoDescriptorIface {

    private final CIPType type;
    private final CIPValue value;
    private final StereoActivePart[] parts;

    /**
     * @param type the descriptor type
     * @param value the stereo value for the first ligands of the parts
     * @param first the first part
     * @param second the second part
     */
    protected TwoPartStereoDescriptor(CIPType type, CIPValue value, StereoActivePart first, StereoActivePart second) {
        this.type = type;
        this.value = value;
        this.parts = new StereoActivePart[] {first, second};
    }

    /**
     * {@inheritDoc}
     */
    public CIPType getType() {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    public CIPValue getStereoValue() {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    public StereoActivePart[] getStereoActiveParts() {
        return parts;
    }

    /**
     * {@inheritDoc}
     * The pillars are mapped onto the other's pillars; each part whose first ligand is mapped onto the other's second (or
     * implicit) ligand switches the value once.
     */
    public boolean equalsTo(CIPStereoDescriptorIface other, int[] map) {
        if (other == null || other.getType() != type) {
            return false;
        }
        StereoActivePart[] otherParts = other.getStereoActiveParts();
        int switches = 0;
        for (StereoActivePart p : parts) {
            int pillar = mapped(map, p.getStereoActiveAtom());
            StereoActivePart q = null;
            for (StereoActivePart op : otherParts) {
                if (op.getStereoActiveAtom() == pillar) {
                    q = op;
                }
            }
            if (pillar < 0 || q == null) {
                return false;
            }
            int s = ligandSwitch(p.getLigands(), q.getLigands(), map);
            if (s < 0) {
                return false;
            }
            switches += s;
        }
        CIPValue v = switches % 2 == 0 ? value : opposite(value);
        return v == other.getStereoValue();
    }

    /**
     * @return 0 if the first ligand of p maps onto the first ligand of q, 1 if onto the other one, -1 if undecidable
     */
    private static int ligandSwitch(int[] pl, int[] ql, int[] map) {
        if (pl.length == 0 || ql.length == 0) {
            return -1;
        }
        int first = mapped(map, pl[0]);
        if (first >= 0) {
            return first == ql[0] ? 0 : 1;
        }
        if (pl.length > 1) {
            int second = mapped(map, pl[1]);
            if (second >= 0) {
                return second == ql[0] ? 1 : 0;
            }
        }
        return -1;
    }

    private static int mapped(int[] map, int i) {
        return i >= 0 && i < map.length ? map[i] : -1;
    }

    /**
     * @param v a stereo value
     * @return the opposite value
     */
    private static CIPValue opposite(CIPValue v) {
        if (v == CIPValue.CisTransStereoValue.CIS) {
            return CIPValue.CisTransStereoValue.TRANS;
        } else if (v == CIPValue.CisTransStereoValue.TRANS) {
            return CIPValue.CisTransStereoValue.CIS;
        } else if (v == CIPValue.AxialStereoValue.ODD) {
            return CIPValue.AxialStereoValue.EVEN;
        } else if (v == CIPValue.AxialStereoValue.EVEN) {
            return CIPValue.AxialStereoValue.ODD;
        } else if (v == CIPValue.AtropStereoValue.ODD) {
            return CIPValue.AtropStereoValue.EVEN;
        } else if (v == CIPValue.AtropStereoValue.EVEN) {
            return CIPValue.AtropStereoValue.ODD;
        } else if (v == CIPValue.TetrahedralStereoValue.ODD) {
            return CIPValue.TetrahedralStereoValue.EVEN;
        } else if (v == CIPValue.TetrahedralStereoValue.EVEN) {
            return CIPValue.TetrahedralStereoValue.ODD;
        }
        return v;
    }

    @Override
    public String toString() {
        return type + " " + value + " " + Arrays.toString(parts);
    }
}
