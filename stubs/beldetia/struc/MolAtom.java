/* Working replacement for the toolkit's molecule atom (beldetia.struc.MolAtom), written from its callers in beldetia SSS. */
package beldetia.struc;

import java.util.ArrayList;
import java.util.Hashtable;

import org.openscience.cdk.config.Elements;

/**
 * An atom of a molecule graph: element or special atom number, charge, isotope, implicit hydrogens, coordinates,
 * query properties and the bonds it takes part in.
 * <p>
 * Special atom numbers: 128 atom list, 129 NOT list, 130 lone pair, 131 any atom, 132 hetero atom, 134 R atom,
 * 135 superatom, 136 pseudo atom with alias, 137 multicentre, 138 R-group attachment point.
 */
public class MolAtom {

    /** Atom list. */
    private static final int LIST = 128;
    /** NOT list. */
    private static final int NOTLIST = 129;
    /** Lone pair. */
    private static final int LP = 130;
    /** Any atom (A). */
    public static final int ANY = 131;
    /** Hetero atom (Q). */
    private static final int HETERO = 132;
    /** R atom. */
    public static final int RGROUP = 134;
    /** Superatom S-group atom. */
    public static final int SGROUP = 135;
    /** Pseudo atom with alias. */
    public static final int PSEUDO = 136;
    /** Multicentre atom. */
    private static final int MULTICENTER = 137;
    /** R-group attachment point. */
    private static final int RGROUP_ATTACHMENT = 138;

    private int atno;
    private double x;
    private double y;
    private double z;
    private int charge;
    private int massno;
    private int radical;
    private int implicitH;
    private int valenceProp = -1;
    private String querystr;
    private String aliasstr;
    private int[] list;
    private int rgroup;
    private int attachmentPointOrder;
    private int stereoGroupType;
    private int stereoGroupNumber;
    private int queryAromaticity;
    private int atomMap;
    private String extraLabel;
    private int maxRepetitions = 1;
    private int parity;
    private MolAtom[] ligandOrder;
    private Hashtable<String, Object> properties;
    private Hashtable<String, Object> qprops;
    final ArrayList<MolBond> bonds = new ArrayList<MolBond>(4);
    private MoleculeGraph parent;

    /**
     * Creates an atom.
     * @param atno atomic number or special atom number
     */
    public MolAtom(int atno) {
        this.atno = atno;
    }

    /**
     * Creates an atom at the given coordinates.
     * @param atno atomic number or special atom number
     * @param x x coordinate
     * @param y y coordinate
     * @param z z coordinate
     */
    public MolAtom(int atno, double x, double y, double z) {
        this(atno);
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Copies the atom without its bonds and parent.
     * @return the copy
     */
    public MolAtom cloneAtom() {
        MolAtom a = new MolAtom(atno, x, y, z);
        a.charge = charge;
        a.massno = massno;
        a.radical = radical;
        a.implicitH = implicitH;
        a.valenceProp = valenceProp;
        a.querystr = querystr;
        a.aliasstr = aliasstr;
        a.list = list == null ? null : list.clone();
        a.rgroup = rgroup;
        a.attachmentPointOrder = attachmentPointOrder;
        a.stereoGroupType = stereoGroupType;
        a.stereoGroupNumber = stereoGroupNumber;
        a.queryAromaticity = queryAromaticity;
        a.atomMap = atomMap;
        a.extraLabel = extraLabel;
        a.maxRepetitions = maxRepetitions;
        a.parity = parity;
        a.properties = properties == null ? null : new Hashtable<String, Object>(properties);
        a.qprops = qprops == null ? null : new Hashtable<String, Object>(qprops);
        return a;
    }

    /** Records a change that can alter the stereo perception of the parent molecule. */
    private void changed() {
        if (parent != null) {
            parent.changed();
        }
    }

    // ---------------------------------------------------------------- static helpers

    /**
     * The atom number of a symbol: an element symbol, or "*" (any atom, 131).
     * @param symbol the symbol
     * @return the atom number, 0 if unknown
     */
    public static int numOf(String symbol) {
        return "*".equals(symbol) ? ANY : PeriodicSystem.getAtomicNumber(symbol);
    }

    /**
     * The symbol of an atom number.
     * @param atno the atom number
     * @return the element symbol, or the symbol of the special atom
     */
    public static String symbolOf(int atno) {
        switch (atno) {
            case LIST: return "L";
            case NOTLIST: return "L";
            case LP: return "LP";
            case ANY: return "A";
            case HETERO: return "Q";
            case RGROUP: return "R";
            case SGROUP: return "Sup";
            case PSEUDO: return "Pseudo";
            case MULTICENTER: return "*";
            case RGROUP_ATTACHMENT: return "*";
            default:
                Elements e = Elements.ofNumber(atno);
                return e == null ? "" : e.symbol();
        }
    }

    /**
     * The sign of the permutation that sorts the four numbers ascending (MDL parity convention:
     * Integer.MAX_VALUE stands for an implicit or plain hydrogen).
     * @param a first ligand
     * @param b second ligand
     * @param c third ligand
     * @param d fourth ligand
     * @return 1 for an even permutation, -1 for an odd one
     */
    public static int paritySign(int a, int b, int c, int d) {
        int[] v = {a, b, c, d};
        int inversions = 0;
        for (int i = 0; i < 4; i++) {
            for (int j = i + 1; j < 4; j++) {
                if (v[i] > v[j]) {
                    inversions++;
                }
            }
        }
        return (inversions & 1) == 0 ? 1 : -1;
    }

    /**
     * Whether the two orderings of four ligands have the same permutation sign.
     * @return true if the parity class is the same
     */
    public static boolean isSameParityClass(int a1, int b1, int c1, int d1, int a2, int b2, int c2, int d2) {
        return paritySign(a1, b1, c1, d1) == paritySign(a2, b2, c2, d2);
    }

    // ---------------------------------------------------------------- basic properties

    /** @return the atomic number or special atom number */
    public int getAtno() {
        return atno;
    }

    /** @param atno the new atomic number or special atom number */
    public void setAtno(int atno) {
        this.atno = atno;
        changed();
    }

    /** @return the formal charge */
    public int getCharge() {
        return charge;
    }

    /** @param charge the formal charge */
    public void setCharge(int charge) {
        this.charge = charge;
        changed();
    }

    /** @return the mass number, 0 for the natural mixture */
    public int getMassno() {
        return massno;
    }

    /** @param massno the mass number, 0 for the natural mixture */
    public void setMassno(int massno) {
        this.massno = massno;
        changed();
    }

    /** @return the radical: the number of unpaired electrons (0 none, 1 monovalent, 2 divalent) */
    public int getRadical() {
        return radical;
    }

    /** @param radical the number of unpaired electrons */
    public void setRadical(int radical) {
        this.radical = radical;
        changed();
    }

    /** @return the implicit hydrogen count */
    public int getImplicitHcount() {
        return implicitH;
    }

    /** @param h the implicit hydrogen count */
    public void setImplicitHcount(int h) {
        this.implicitH = h;
        changed();
    }

    /** @return the number of explicit hydrogen atoms bound to this atom */
    public int getExplicitHcount() {
        int n = 0;
        for (MolBond b : bonds) {
            if (b.getOtherAtom(this).getAtno() == 1) {
                n++;
            }
        }
        return n;
    }

    /**
     * The valence: the bond order sum (aromatic bonds count their orders in a Kekulé form of the molecule, or
     * where it has none an aromatic atom with n aromatic bonds counts n + 1; coordinate bonds count 0, query
     * bonds 1) plus the implicit hydrogens.
     * @return the valence
     */
    public int getValence() {
        return bondOrderSum(true) + implicitH;
    }

    private int bondOrderSum(boolean kekule) {
        int sum = 0;
        int aromatic = 0;
        int kekuleSum = 0;
        for (MolBond b : bonds) {
            switch (b.getType()) {
                case 2: sum += 2; break;
                case 3: sum += 3; break;
                case 4:
                    aromatic++;
                    int order = kekule && parent != null ? parent.getKekuleOrder(b) : 0;
                    kekuleSum = order == 0 || kekuleSum < 0 ? -1 : kekuleSum + order;
                    break;
                case 9: break;
                default: sum += 1; break;
            }
        }
        if (aromatic > 0) {
            sum += kekuleSum > 0 ? kekuleSum : aromatic + 1;
        }
        return sum;
    }

    /**
     * Recomputes the implicit hydrogen count from the default valences of the element (charge and radical
     * considered). Special atoms, metals and atoms without a default valence get 0.
     */
    public void valenceCheck() {
        setImplicitHcount(defaultImplicitH());
    }

    private int defaultImplicitH() {
        if (atno == 1) {
            return bonds.isEmpty() && charge == 0 && radical == 0 ? 1 : 0;
        }
        int group;
        int period;
        switch (atno) {
            case 5: group = 3; period = 2; break;
            case 6: group = 4; period = 2; break;
            case 7: group = 5; period = 2; break;
            case 8: group = 6; period = 2; break;
            case 9: group = 7; period = 2; break;
            case 14: group = 4; period = 3; break;
            case 15: group = 5; period = 3; break;
            case 16: group = 6; period = 3; break;
            case 17: group = 7; period = 3; break;
            case 33: group = 5; period = 4; break;
            case 34: group = 6; period = 4; break;
            case 35: group = 7; period = 4; break;
            case 53: group = 7; period = 5; break;
            default: return 0;
        }
        int electrons = group - charge;
        int[] valences;
        switch (electrons) {
            case 3: valences = new int[] {3}; break;
            case 4: valences = new int[] {4}; break;
            case 5: valences = period == 2 ? new int[] {3} : new int[] {3, 5}; break;
            case 6: valences = period == 2 ? new int[] {2} : new int[] {2, 4, 6}; break;
            case 7: valences = period == 2 ? new int[] {1} : new int[] {1, 3, 5, 7}; break;
            default: return 0;
        }
        int used = bondOrderSum(false) + radical;
        for (int v : valences) {
            if (v >= used) {
                return v - used;
            }
        }
        return 0;
    }

    /** @return the valence property set by the user, -1 if unset */
    public int getValenceProp() {
        return valenceProp;
    }

    /** @param v the valence property, -1 for unset */
    public void setValenceProp(int v) {
        this.valenceProp = v;
    }

    // ---------------------------------------------------------------- coordinates

    /** @return the x coordinate */
    public double getX() {
        return x;
    }

    /** @return the y coordinate */
    public double getY() {
        return y;
    }

    /** @return the z coordinate */
    public double getZ() {
        return z;
    }

    /**
     * Sets the coordinates.
     * @param x x coordinate
     * @param y y coordinate
     * @param z z coordinate
     */
    public void setXYZ(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
        changed();
    }

    // ---------------------------------------------------------------- bonds and ligands

    /** @return the number of bonds of this atom */
    public int getBondCount() {
        return bonds.size();
    }

    /**
     * @param i bond index in the atom's bond list
     * @return the i-th bond
     */
    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    /**
     * @param other another atom
     * @return the bond between this atom and the other, null if none
     */
    public MolBond getBondTo(MolAtom other) {
        for (MolBond b : bonds) {
            if (b.getOtherAtom(this) == other) {
                return b;
            }
        }
        return null;
    }

    /**
     * @param other another atom
     * @return true if a bond joins the two atoms
     */
    public boolean isBoundTo(MolAtom other) {
        return getBondTo(other) != null;
    }

    /**
     * @param i bond index in the atom's bond list
     * @return the atom at the other end of the i-th bond
     */
    public MolAtom getLigand(int i) {
        return bonds.get(i).getOtherAtom(this);
    }

    /** @return the neighbours in bond order */
    public MolAtom[] getLigands() {
        MolAtom[] l = new MolAtom[bonds.size()];
        for (int i = 0; i < l.length; i++) {
            l[i] = getLigand(i);
        }
        return l;
    }

    void addBondRef(MolBond b) {
        if (!bonds.contains(b)) {
            bonds.add(b);
        }
    }

    void removeBondRef(MolBond b) {
        bonds.remove(b);
    }

    /** @return the molecule graph this atom belongs to, null if none */
    public MoleculeGraph getParent() {
        return parent;
    }

    void setParent(MoleculeGraph parent) {
        this.parent = parent;
    }

    // ---------------------------------------------------------------- stereo

    /** @return the stored tetrahedral parity (0 none, 1 odd, 2 even, 3 either) */
    int getStoredParity() {
        return parity;
    }

    void setStoredParity(int p) {
        parity = p;
    }

    /** @return the enhanced stereo group type: 0 none, 1 ABS, 2 OR, 3 AND */
    public int getStereoGroupType() {
        return stereoGroupType;
    }

    /** @param type the enhanced stereo group type: 0 none, 1 ABS, 2 OR, 3 AND */
    public void setStereoGroupType(int type) {
        this.stereoGroupType = type;
    }

    /** @return the enhanced stereo group number */
    public int getStereoGroupNumber() {
        return stereoGroupNumber;
    }

    /** @param n the enhanced stereo group number */
    public void setStereoGroupNumber(int n) {
        this.stereoGroupNumber = n;
    }

    // ---------------------------------------------------------------- query features

    /** @return the SMARTS atom expression of a query atom, null if none */
    public String getQuerystr() {
        return querystr;
    }

    /** @return the SMARTS atom expression of a query atom (the same as {@link #getQuerystr()}) */
    public String getQueryString() {
        return querystr;
    }

    /** @param s the SMARTS atom expression */
    public void setQuerystr(String s) {
        this.querystr = s;
    }

    /** @return the query aromaticity: 1 aromatic, 2 aliphatic, 0 unspecified */
    public int getQueryAromaticity() {
        return queryAromaticity;
    }

    /** @param a the query aromaticity: 1 aromatic, 2 aliphatic, 0 unspecified */
    public void setQueryAromaticity(int a) {
        this.queryAromaticity = a;
    }

    /** @return the elements of a list or NOT list atom, null if none */
    public int[] getList() {
        return list;
    }

    /** @param list the elements of a list or NOT list atom */
    public void setList(int[] list) {
        this.list = list;
    }

    /** @return the alias string, null if none */
    public String getAliasstr() {
        return aliasstr;
    }

    /** @param s the alias string */
    public void setAliasstr(String s) {
        this.aliasstr = s;
    }

    /** @return the R-group number of an R atom, 0 if undefined */
    public int getRgroup() {
        return rgroup;
    }

    /** @param r the R-group number of an R atom */
    public void setRgroup(int r) {
        this.rgroup = r;
    }

    /** @return the order of an R-group attachment point atom (138), 0 if none */
    public int getRgroupAttachmentPointOrder() {
        return attachmentPointOrder;
    }

    /**
     * Adds an R-group attachment point: a new atom 138 with the given order, bound to this atom, put into this
     * atom's parent molecule.
     * @param order the attachment point order
     * @param bondType the type of the new bond
     * @return the new attachment point atom
     */
    public MolAtom addRgroupAttachmentPoint(int order, int bondType) {
        MolAtom ap = new MolAtom(RGROUP_ATTACHMENT, x, y, z);
        ap.attachmentPointOrder = order;
        MolBond b = new MolBond(this, ap, bondType);
        if (parent != null) {
            parent.add(ap);
            parent.add(b);
        } else {
            addBondRef(b);
            ap.addBondRef(b);
        }
        return ap;
    }

    /**
     * The attachment order of a ligand of an R atom: the order set by {@link #setLigandOrder(MolAtom[])},
     * else the position of the ligand among the ligands, counted from 1.
     * @param ligand a ligand of this atom
     * @return the order, 0 if the atom is no ligand
     */
    public int getLigandOrder(MolAtom ligand) {
        if (ligandOrder != null) {
            for (int i = 0; i < ligandOrder.length; i++) {
                if (ligandOrder[i] == ligand) {
                    return i + 1;
                }
            }
            return 0;
        }
        for (int i = 0; i < bonds.size(); i++) {
            if (getLigand(i) == ligand) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Sets the attachment order of the ligands of an R atom.
     * @param ligands the ligands, first attachment first; null for the bond order
     */
    public void setLigandOrder(MolAtom[] ligands) {
        this.ligandOrder = ligands;
    }

    MolAtom[] getLigandOrderArray() {
        return ligandOrder;
    }

    /** @return true if the atom is a link node (repeated more than once) */
    public boolean isLinkNode() {
        return maxRepetitions > 1;
    }

    /** @return the maximum repetition count of a link node, 1 for a plain atom */
    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    /** @param n the maximum repetition count of a link node (repeated 1 to n times), 1 for a plain atom */
    public void setMaxRepetitions(int n) {
        this.maxRepetitions = n;
    }

    /** @return the atom map number, 0 if none */
    public int getAtomMap() {
        return atomMap;
    }

    /** @param map the atom map number */
    public void setAtomMap(int map) {
        this.atomMap = map;
    }

    /** @param label the extra label */
    public void setExtraLabel(String label) {
        this.extraLabel = label;
    }

    // ---------------------------------------------------------------- properties

    /**
     * @param key property name
     * @return the atom property, null if absent
     */
    public Object getProperty(String key) {
        return properties == null ? null : properties.get(key);
    }

    /**
     * Sets an atom property.
     * @param key property name
     * @param value the value; null removes the property
     */
    public void putProperty(String key, Object value) {
        if (value == null) {
            removeProperty(key);
            return;
        }
        if (properties == null) {
            properties = new Hashtable<String, Object>();
        }
        properties.put(key, value);
    }

    /** @param key property name to remove */
    public void removeProperty(String key) {
        if (properties != null) {
            properties.remove(key);
        }
    }

    /**
     * @param key property name
     * @return true if the atom has the property
     */
    public boolean containsPropertyKey(String key) {
        return properties != null && properties.containsKey(key);
    }

    /**
     * @param key query property name ("H", "X", "R", "r", "s", "u", ...)
     * @return the value, null if absent
     */
    public Object getQProp(String key) {
        return qprops == null ? null : qprops.get(key);
    }

    /**
     * Sets a query property.
     * @param key query property name
     * @param value the value; null removes the property
     */
    public void setQProp(String key, Object value) {
        if (value == null) {
            if (qprops != null) {
                qprops.remove(key);
            }
        } else {
            if (qprops == null) {
                qprops = new Hashtable<String, Object>();
            }
            qprops.put(key, value);
        }
    }

    /**
     * Sets an integer query property.
     * @param key query property name
     * @param value the value
     */
    public void setQProp(String key, int value) {
        setQProp(key, Integer.valueOf(value));
    }

    /**
     * @param key query property name
     * @return the value as an integer, -1 if absent or not a number
     */
    public int getQPropAsInt(String key) {
        Object v = getQProp(key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof String) {
            try {
                return Integer.parseInt(((String) v).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    /** @return the names of the query properties set on this atom */
    public String[] getQPropNames() {
        return qprops == null ? new String[0] : qprops.keySet().toArray(new String[qprops.size()]);
    }
}
