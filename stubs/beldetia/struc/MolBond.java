/* Working replacement for the toolkit's molecule bond (beldetia.struc.MolBond), written from its callers in beldetia SSS. */
package beldetia.struc;

/**
 * A bond between two atoms.
 * <p>
 * Types: 1, 2, 3; 4 aromatic; 0 any; 5 single or double; 6 single or aromatic; 7 double or aromatic; 9 coordinate.
 * Flags: 0x10 wedge up, 0x20 wedge down, 0x30 wavy (mask 0x30), as seen from {@link #getAtom1()}; other bits are
 * kept as they are set.
 */
public class MolBond {

    /** Mask of the wedge bits of the flags. */
    public static final int STEREO1_MASK = 0x30;
    /** Wedge up, seen from the first atom. */
    public static final int UP = 0x10;
    /** Wedge down, seen from the first atom. */
    public static final int DOWN = 0x20;
    /** Wavy bond (either). */
    public static final int WAVY = 0x30;

    private MolAtom atom1;
    private MolAtom atom2;
    private int type;
    private int flags;
    private String querystr;
    private MolAtom ctLigand1;
    private MolAtom ctLigand2;
    private int ctConfig;
    private int reactingCenter;

    /**
     * Creates a single bond.
     * @param a1 first atom
     * @param a2 second atom
     */
    public MolBond(MolAtom a1, MolAtom a2) {
        this(a1, a2, 1);
    }

    /**
     * Creates a bond of the given type.
     * @param a1 first atom
     * @param a2 second atom
     * @param type bond type
     */
    public MolBond(MolAtom a1, MolAtom a2, int type) {
        this.atom1 = a1;
        this.atom2 = a2;
        this.type = type;
    }

    /**
     * Copies this bond between other atoms (type, flags, query string, double bond configuration, reacting center).
     * @param a1 new first atom
     * @param a2 new second atom
     * @return the copy, not yet added to any molecule
     */
    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        MolBond b = new MolBond(a1, a2, type);
        b.flags = flags;
        b.querystr = querystr;
        b.ctLigand1 = ctLigand1;
        b.ctLigand2 = ctLigand2;
        b.ctConfig = ctConfig;
        b.reactingCenter = reactingCenter;
        return b;
    }

    private void changed() {
        if (atom1 != null && atom1.getParent() != null) {
            atom1.getParent().changed();
        }
    }

    /** @return the first atom */
    public MolAtom getAtom1() {
        return atom1;
    }

    /** @return the second atom */
    public MolAtom getAtom2() {
        return atom2;
    }

    /**
     * @param a one end of the bond
     * @return the other end; the first atom if a is not an end
     */
    public MolAtom getOtherAtom(MolAtom a) {
        return a == atom1 ? atom2 : atom1;
    }

    /** @return the bond type */
    public int getType() {
        return type;
    }

    /** @param type the bond type */
    public void setType(int type) {
        this.type = type;
        changed();
    }

    /** @return the flags (wedges in 0x30, other markers above) */
    public int getFlags() {
        return flags;
    }

    /** @param flags the flags */
    public void setFlags(int flags) {
        this.flags = flags;
        changed();
    }

    /**
     * The wedge of the bond seen from the given atom.
     * @param a an end of the bond
     * @return 0x10 up, 0x20 down, 0x30 (48) wavy when the wedge starts at a; 0 otherwise
     */
    public int getStereo1(MolAtom a) {
        return a == atom1 ? flags & STEREO1_MASK : 0;
    }

    /** @return the SMARTS bond expression of a query bond, null if none */
    public String getQuerystr() {
        return querystr;
    }

    /** @param s the SMARTS bond expression */
    public void setQuerystr(String s) {
        this.querystr = s;
    }

    /**
     * The reacting center mark of a reaction bond, as the molfile writes it: 0 unmarked, -1 not a center, 1 center,
     * 2 no change, 4 made or broken, 8 order changes, or a sum of them (12, 5, 9, 13).
     * @return the mark
     */
    public int getReactingCenter() {
        return reactingCenter;
    }

    /** @param mark the reacting center mark, see {@link #getReactingCenter()} */
    public void setReactingCenter(int mark) {
        this.reactingCenter = mark;
    }

    /**
     * Stores the configuration of a double bond without coordinates: the relation of a ligand of one end and a
     * ligand of the other end.
     * @param ligand1 a ligand of one end
     * @param ligand2 a ligand of the other end
     * @param config 0x40 cis (same side), 0x80 trans, 0 to clear
     */
    public void setCisTrans(MolAtom ligand1, MolAtom ligand2, int config) {
        this.ctLigand1 = config == 0 ? null : ligand1;
        this.ctLigand2 = config == 0 ? null : ligand2;
        this.ctConfig = config;
        changed();
    }

    /**
     * The stored double bond configuration of two ligands.
     * @param a a ligand of one end of the bond
     * @param d a ligand of the other end
     * @return 0x40 cis, 0x80 trans, 0 if none stored
     */
    public int getCisTrans(MolAtom a, MolAtom d) {
        if (ctConfig == 0) {
            return 0;
        }
        MolAtom end1 = endOf(ctLigand1);
        MolAtom endA = endOf(a);
        if (end1 == null || endA == null) {
            return 0;
        }
        MolAtom ref1 = ctLigand1;
        MolAtom ref2 = ctLigand2;
        if (endA != end1) {
            ref1 = ctLigand2;
            ref2 = ctLigand1;
        }
        boolean flip = (a != ref1) ^ (d != ref2);
        return flip ? (ctConfig == 0x40 ? 0x80 : 0x40) : ctConfig;
    }

    MolAtom getCisTransLigand1() {
        return ctLigand1;
    }

    MolAtom getCisTransLigand2() {
        return ctLigand2;
    }

    int getCisTransConfig() {
        return ctConfig;
    }

    /** The end of this bond the given atom is bound to (not through this bond), null if none. */
    MolAtom endOf(MolAtom ligand) {
        if (ligand == null) {
            return null;
        }
        if (ligand != atom2 && atom1.isBoundTo(ligand)) {
            return atom1;
        }
        if (ligand != atom1 && atom2.isBoundTo(ligand)) {
            return atom2;
        }
        return null;
    }

    void mapCisTrans(java.util.Map<MolAtom, MolAtom> map) {
        if (ctConfig != 0) {
            ctLigand1 = map.get(ctLigand1);
            ctLigand2 = map.get(ctLigand2);
            if (ctLigand1 == null || ctLigand2 == null) {
                ctConfig = 0;
            }
        }
    }

    /** Swaps the two atoms of the bond (the wedge then starts at the other atom). */
    void swapAtoms() {
        MolAtom t = atom1;
        atom1 = atom2;
        atom2 = t;
    }
}
