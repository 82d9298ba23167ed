/* Working replacement for the toolkit's molecule (beldetia.struc.Molecule), written from its callers in beldetia SSS. */
package beldetia.struc;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.stereo.StereoElementFactory;
import org.openscience.cdk.stereo.Stereocenters;

import beldetia.struc.sgroup.MulticenterSgroup;

/**
 * A molecule: a molecule graph with dimension, name, chiral flag, S-groups, stereo information and properties.
 * <p>
 * Tetrahedral parities follow the MDL convention (neighbours by ascending atom index, implicit and plain
 * hydrogens highest): 0 none, 1 odd, 2 even, 3 either (wavy bond or a stereocentre without configuration).
 * For molecules with coordinates (dimension 2 or 3) they are perceived from the coordinates and wedges through
 * CDK; without coordinates they are the ones set by {@link #setParity(int, int)}.
 */
public class Molecule extends MoleculeGraph {

    private int dim;
    private String name;
    private boolean absStereo;
    private final Hashtable<String, Object> propertyObjects = new Hashtable<String, Object>();
    /** The S-groups. */
    protected ArrayList<Sgroup> sgroups = new ArrayList<Sgroup>();

    private int stereoStamp = -1;
    private int stereoStructureStamp = -1;
    private int[] localParities;
    private int[] parities;
    // atoms CDK finds no stereocentre (a double bond end with equal ligands has no cis/trans stereo)
    private boolean[] noCenters;

    /** Creates an empty molecule. */
    public Molecule() {
    }

    // ---------------------------------------------------------------- composite molecules

    /**
     * The molecules whose atoms and bonds make up this one, in order (root and R-group members, reaction
     * components).
     * @return the parts, null for a plain molecule
     */
    protected Molecule[] getParts() {
        return null;
    }

    private Molecule[] lastParts;
    private int lastPartsSum = -1;
    private int compositeStamp;

    @Override
    protected void update() {
        Molecule[] parts = getParts();
        if (parts == null) {
            return;
        }
        int sum = 0;
        for (Molecule p : parts) {
            sum += p.getStructureCount();
        }
        if (parts == lastParts && sum == lastPartsSum) {
            return;
        }
        atoms.clear();
        bonds.clear();
        for (Molecule p : parts) {
            p.update();
            atoms.addAll(p.atoms);
            bonds.addAll(p.bonds);
        }
        lastParts = parts;
        lastPartsSum = sum;
        compositeStamp++;
    }

    @Override
    protected int getStructureCount() {
        if (getParts() == null) {
            return super.getStructureCount();
        }
        update();
        return super.getStructureCount() + compositeStamp;
    }

    @Override
    protected int getModCount() {
        int s = super.getModCount();
        Molecule[] parts = getParts();
        if (parts != null) {
            for (Molecule p : parts) {
                s += p.getModCount();
            }
        }
        return s;
    }

    /**
     * @param a an atom
     * @return the part holding the atom, null if none
     */
    protected Molecule partContaining(MolAtom a) {
        Molecule[] parts = getParts();
        if (parts != null) {
            for (Molecule p : parts) {
                if (p.indexOf(a) >= 0) {
                    return p;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- copies

    /** @return a new empty molecule of the same class */
    public Molecule newInstance() {
        return new Molecule();
    }

    /** @return a deep copy of the same class (atoms with their properties and query properties, bonds, S-groups) */
    public Molecule cloneMolecule() {
        Molecule m = newInstance();
        clonecopy(m);
        return m;
    }

    /** @return a deep copy of the same class, see {@link #cloneMolecule()} */
    @Override
    public Molecule clone() {
        return cloneMolecule();
    }

    /** @return a deep copy, see {@link #cloneMolecule()}; documents keep nothing, so there is none to copy */
    public Molecule cloneMoleculeWithDocument() {
        return cloneMolecule();
    }

    /**
     * Copies this molecule into another graph; a molecule destination gets the dimension, name, chiral flag,
     * properties and S-groups too.
     * @param dst the destination
     */
    @Override
    public void clonecopy(MoleculeGraph dst) {
        Map<MolAtom, MolAtom> map = copyGraphInto(dst);
        if (dst instanceof Molecule) {
            copyMoleculeData((Molecule) dst, map);
        }
    }

    /**
     * Copies a part of a composite molecule (R-group root or member, reaction component).
     * @param part the part
     * @param map filled with the atoms of the part to the atoms of the copy
     * @return the copy
     */
    static Molecule copyPart(Molecule part, Map<MolAtom, MolAtom> map) {
        Molecule c = part.newInstance();
        part.clonecopy(c);
        for (int i = 0; i < part.getAtomCount(); i++) {
            map.put(part.getAtom(i), c.getAtom(i));
        }
        return c;
    }

    /**
     * Copies dimension, name, chiral flag, properties and S-groups (with atoms mapped).
     * @param m destination
     * @param map atoms of this molecule to atoms of the destination
     */
    protected void copyMoleculeData(Molecule m, Map<MolAtom, MolAtom> map) {
        m.dim = getDim();
        m.name = name;
        m.absStereo = absStereo;
        m.propertyObjects.clear();
        m.propertyObjects.putAll(propertyObjects);
        m.sgroups.clear();
        IdentityHashMap<Sgroup, Sgroup> sgmap = new IdentityHashMap<Sgroup, Sgroup>();
        for (Sgroup sg : sgroups) {
            Sgroup c = sg.cloneSgroup(m, map);
            sgmap.put(sg, c);
            m.sgroups.add(c);
        }
        for (Sgroup sg : sgroups) {
            Sgroup c = sgmap.get(sg);
            if (sg.getParentSgroup() != null) {
                c.setParentSgroup(sgmap.get(sg.getParentSgroup()));
            }
            for (int i = 0; i < sg.getChildSgroupCount(); i++) {
                Sgroup child = sgmap.get(sg.getChildSgroup(i));
                if (child != null) {
                    c.addChildSgroupOnly(child);
                }
            }
        }
        m.changed();
    }

    // ---------------------------------------------------------------- editing

    /**
     * Removes an atom with its bonds (also from the S-groups).
     * @param a the atom
     */
    public void removeAtom(MolAtom a) {
        if (getParts() != null) {
            Molecule p = partContaining(a);
            if (p != null) {
                p.removeAtom(a);
            }
            for (Sgroup sg : sgroups) {
                sg.removeAtom(a);
            }
            return;
        }
        if (indexOf(a) < 0) {
            return;
        }
        for (MolBond b : bondsOf(a)) {
            removeBond(b);
        }
        atoms.remove(a);
        for (Sgroup sg : sgroups) {
            sg.removeAtom(a);
        }
        if (a.getParent() == this) {
            a.setParent(null);
        }
        structureChanged();
    }

    private MolBond[] bondsOf(MolAtom a) {
        MolBond[] bs = new MolBond[a.getBondCount()];
        for (int i = 0; i < bs.length; i++) {
            bs[i] = a.getBond(i);
        }
        return bs;
    }

    /**
     * Removes the i-th atom with its bonds.
     * @param i atom index
     */
    public void removeAtom(int i) {
        removeAtom(getAtom(i));
    }

    /**
     * Removes a bond (also from its atoms).
     * @param b the bond
     */
    public void removeBond(MolBond b) {
        if (getParts() != null) {
            Molecule p = partContaining(b.getAtom1());
            if (p != null) {
                p.removeBond(b);
            }
            return;
        }
        bonds.remove(b);
        b.getAtom1().removeBondRef(b);
        b.getAtom2().removeBondRef(b);
        structureChanged();
    }

    /** Removes all atoms, bonds and S-groups. */
    public void removeAll() {
        clearGraph();
        sgroups.clear();
    }

    /**
     * Puts an atom to the given index. If the atom is already in the molecule, it changes places with the atom
     * at that index; otherwise it replaces that atom in the atom list. In a composite molecule (R-group
     * molecule, reaction) both atoms must be in the same part.
     * @param i the index
     * @param a the atom
     */
    public void setAtom(int i, MolAtom a) {
        if (getParts() != null) {
            Molecule p = partContaining(getAtom(i));
            if (p == null || p != partContaining(a)) {
                throw new IllegalArgumentException("setAtom: the atoms are in different parts of the molecule");
            }
            p.setAtom(p.indexOf(getAtom(i)), a);
            return;
        }
        int j = indexOf(a);
        if (j == i) {
            return;
        }
        if (j >= 0) {
            MolAtom other = atoms.get(i);
            atoms.set(i, a);
            atoms.set(j, other);
        } else {
            atoms.set(i, a);
            a.setParent(this);
        }
        structureChanged();
    }

    /**
     * Moves the atoms and bonds of a graph into this molecule (the same objects; S-groups too if it is a molecule).
     * @param g the graph
     */
    public void fuse(MoleculeGraph g) {
        MolAtom[] as = g.getAtomArray();
        MolBond[] bs = g.getBondArray();
        for (MolAtom a : as) {
            add(a);
            a.setParent(this);
        }
        for (MolBond b : bs) {
            add(b);
        }
        if (g instanceof Molecule && g != this) {
            for (Sgroup sg : ((Molecule) g).sgroups) {
                if (!sgroups.contains(sg)) {
                    sgroups.add(sg);
                }
            }
        }
    }

    /**
     * Moves the atoms, bonds and S-groups of a molecule into this one (the same objects).
     * @param m the molecule
     * @param check unused: atoms already in this molecule are never added twice
     */
    public void fuse(Molecule m, boolean check) {
        fuse(m);
    }

    /**
     * Splits the molecule into its connected components: the atoms, bonds and S-groups move (the same objects)
     * into one new molecule per component, and this molecule becomes empty.
     * @return the components in the order of their lowest atom index
     */
    public Molecule[] convertToFrags() {
        int[] comp = componentIds();
        int n = 0;
        for (int c : comp) {
            n = Math.max(n, c + 1);
        }
        Molecule[] frags = new Molecule[n];
        for (int i = 0; i < n; i++) {
            frags[i] = new Molecule();
            frags[i].dim = getDim();
        }
        MolAtom[] as = getAtomArray();
        MolBond[] bs = getBondArray();
        for (int i = 0; i < as.length; i++) {
            frags[comp[i]].add(as[i]);
        }
        for (MolBond b : bs) {
            frags[comp[indexOf(b.getAtom1())]].add(b);
        }
        for (Sgroup sg : sgroups) {
            int c = sg.getAtomCount() == 0 ? 0 : comp[indexOf(sg.getAtom(0))];
            if (n > 0) {
                frags[c].sgroups.add(sg);
            }
        }
        clearGraph();
        sgroups.clear();
        return frags;
    }

    // ---------------------------------------------------------------- simple data

    /** @return the dimension: 0 (no coordinates), 2 or 3 */
    public int getDim() {
        return dim;
    }

    /** @param dim the dimension: 0, 2 or 3 */
    public void setDim(int dim) {
        this.dim = dim;
        changed();
    }

    /** @return the name, null if none */
    public String getName() {
        return name;
    }

    /** @param name the name */
    public void setName(String name) {
        this.name = name;
    }

    /** @return the chiral flag (absolute stereo) */
    public boolean isAbsStereo() {
        return absStereo;
    }

    /** @param abs the chiral flag (absolute stereo) */
    public void setAbsStereo(boolean abs) {
        this.absStereo = abs;
    }

    /**
     * @param key property name
     * @return the property, null if absent
     */
    public Object getPropertyObject(String key) {
        return propertyObjects.get(key);
    }

    /**
     * Sets a property.
     * @param key property name
     * @param value the value; null removes it
     */
    public void setPropertyObject(String key, Object value) {
        if (value == null) {
            propertyObjects.remove(key);
        } else {
            propertyObjects.put(key, value);
        }
    }

    /** @return the molecule searches work on: this molecule */
    public Molecule getSimplifiedMolecule() {
        return this;
    }

    // ---------------------------------------------------------------- aromaticity

    /** Aromatizes with the general method: see {@link #aromatize(int)}. */
    public void aromatize() {
        aromatize(2);
    }

    /**
     * Aromatizes the molecule through CDK (Daylight electron donation model, all rings and 6-membered ring
     * systems): the single and double bonds CDK finds aromatic become type 4 (query bonds count as single and
     * stay as they are). Every method code is served by this model.
     * @param method the aromatization method code (2 general)
     */
    public void aromatize(int method) {
        IAtomContainer c = CDKConverter.toCDK(this, false);
        for (IBond b : c.bonds()) {
            if (b.getOrder() == IBond.Order.UNSET) {
                b.setOrder(IBond.Order.SINGLE);
            }
        }
        Aromaticity arom = new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)));
        try {
            arom.apply(c);
        } catch (CDKException e) {
            throw new IllegalStateException("aromatization failed: " + e.getMessage(), e);
        }
        int n = getBondCount();
        for (int i = 0; i < n; i++) {
            int t = getBond(i).getType();
            if ((t == 1 || t == 2) && c.getBond(i).isAromatic()) {
                getBond(i).setType(4);
            }
        }
    }

    // ---------------------------------------------------------------- stereo

    /**
     * Sets the tetrahedral parity of an atom (used for molecules without coordinates; with coordinates the
     * parity comes from the wedges and only counts where they give none).
     * @param i atom index
     * @param parity 0 none, 1 odd, 2 even, 3 either
     */
    public void setParity(int i, int parity) {
        getAtom(i).setStoredParity(parity);
        changed();
    }

    /**
     * The parity of an atom as drawn or set, by the MDL convention.
     * @param i atom index
     * @return 1 odd, 2 even, 3 either (wavy bond or a stereocentre without configuration), 0 none
     */
    public int getLocalParity(int i) {
        checkStereo();
        return localParities[i];
    }

    /**
     * The parity of a stereocentre (CDK's symmetry-checked stereocentre perception).
     * @param i atom index
     * @return 0 if the atom is no stereocentre; else the local parity, 3 if it has none
     */
    public int getParity(int i) {
        checkStereo();
        return parities[i];
    }

    /**
     * @param i atom index
     * @return 1 (tetrahedral) if the atom has a local parity, 0 otherwise
     */
    public int getParityType(int i) {
        return getLocalParity(i) != 0 ? 1 : 0;
    }

    private void checkStereo() {
        if (stereoStamp == getModCount() && stereoStructureStamp == getStructureCount() && localParities != null) {
            return;
        }
        int n = getAtomCount();
        localParities = new int[n];
        parities = new int[n];
        noCenters = new boolean[n];
        IAtomContainer c = CDKConverter.toCDK(this, false);
        int d = getDim();
        if (d != 0) {
            try {
                StereoElementFactory f = d == 3 ? StereoElementFactory.using3DCoordinates(c)
                        : StereoElementFactory.using2DCoordinates(c);
                for (IStereoElement<?, ?> se : f.createAll()) {
                    if (se instanceof ITetrahedralChirality) {
                        ITetrahedralChirality tc = (ITetrahedralChirality) se;
                        localParities[c.indexOf(tc.getChiralAtom())] = CDKConverter.mdlParity(tc, c, this);
                    }
                }
            } catch (RuntimeException e) {
                // no perceivable stereo: parities stay as set
            }
        }
        Stereocenters centers = null;
        try {
            centers = Stereocenters.of(c);
        } catch (RuntimeException e) {
            centers = null;
        }
        for (int i = 0; i < n; i++) {
            MolAtom a = getAtom(i);
            int p = localParities[i];
            if (p == 0) {
                p = a.getStoredParity();
            }
            boolean center = false;
            if (centers != null) {
                try {
                    noCenters[i] = !centers.isStereocenter(i);
                    center = centers.isStereocenter(i)
                            && centers.elementType(i) == Stereocenters.Type.Tetracoordinate;
                } catch (RuntimeException e) {
                    center = false;
                }
            }
            if (p == 0 && (hasWavyBond(a) || center)) {
                p = 3;
            }
            localParities[i] = p;
            parities[i] = center ? p : 0;
        }
        stereoStamp = getModCount();
        stereoStructureStamp = getStructureCount();
    }

    private static boolean hasWavyBond(MolAtom a) {
        return hasWavyBond(a, true);
    }

    /** Whether a single bond of the atom is wavy; fromAtom: only one that begins at the atom. */
    private static boolean hasWavyBond(MolAtom a, boolean fromAtom) {
        for (int i = 0; i < a.getBondCount(); i++) {
            MolBond b = a.getBond(i);
            if (b.getType() == 1 && (fromAtom ? b.getStereo1(a) : b.getFlags() & MolBond.STEREO1_MASK) == MolBond.WAVY) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a double bond can have cis/trans stereo: CDK finds each of its ends a stereocentre (an end with two equal
     * ligands is none).
     * @param b one end of the double bond
     * @param c the other end
     * @return false if the bond has no cis/trans stereo
     */
    public boolean isStereoDoubleBond(int b, int c) {
        checkStereo();
        return !noCenters[b] && !noCenters[c];
    }

    /**
     * The configuration of two substituents across a double bond.
     * @param a substituent of b
     * @param b one end of the double bond
     * @param c the other end
     * @param d substituent of c
     * @return 0x40 cis, 0x80 trans, 0x100 either (wavy or crossed bond), 0 unknown
     */
    public int getStereo2(int a, int b, int c, int d) {
        MolAtom aa = getAtom(a);
        MolAtom ab = getAtom(b);
        MolAtom ac = getAtom(c);
        MolAtom ad = getAtom(d);
        MolBond bc = ab.getBondTo(ac);
        if (bc == null) {
            return 0;
        }
        if ((bc.getFlags() & MolBond.STEREO1_MASK) == MolBond.WAVY || hasWavyBond(ab, false) || hasWavyBond(ac, false)) {
            return 0x100;
        }
        int d0 = getDim();
        if (d0 == 0) {
            return bc.getCisTrans(aa, ad);
        }
        double eps = 1e-6;
        if (d0 == 2) {
            // sines of the ligand angles at the bond; a ligand within about 3 degrees of the bond line gives no configuration
            double dx = ac.getX() - ab.getX();
            double dy = ac.getY() - ab.getY();
            double ax = aa.getX() - ab.getX();
            double ay = aa.getY() - ab.getY();
            double bx = ad.getX() - ac.getX();
            double by = ad.getY() - ac.getY();
            double len = Math.hypot(dx, dy);
            double s1 = (dx * ay - dy * ax) / (len * Math.hypot(ax, ay));
            double s2 = (dx * by - dy * bx) / (len * Math.hypot(bx, by));
            if (Double.isNaN(s1) || Double.isNaN(s2) || Math.abs(s1) < 0.05 || Math.abs(s2) < 0.05) {
                return 0;
            }
            return s1 * s2 > 0 ? 0x40 : 0x80;
        }
        double[] v1 = sub(ab, aa);
        double[] v2 = sub(ac, ab);
        double[] v3 = sub(ad, ac);
        double[] n1 = cross(v1, v2);
        double[] n2 = cross(v2, v3);
        double dot = n1[0] * n2[0] + n1[1] * n2[1] + n1[2] * n2[2];
        if (Math.abs(dot) < eps) {
            return 0;
        }
        return dot > 0 ? 0x40 : 0x80;
    }

    private static double[] sub(MolAtom to, MolAtom from) {
        return new double[] {to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ()};
    }

    private static double[] cross(double[] u, double[] v) {
        return new double[] {u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0]};
    }

    // ---------------------------------------------------------------- S-groups

    /** @return the number of S-groups */
    public int getSgroupCount() {
        return sgroups.size();
    }

    /**
     * @param i S-group index
     * @return the i-th S-group
     */
    public Sgroup getSgroup(int i) {
        return sgroups.get(i);
    }

    /** @return a new array of the S-groups */
    public Sgroup[] getSgroupArray() {
        return sgroups.toArray(new Sgroup[sgroups.size()]);
    }

    /**
     * Adds an S-group.
     * @param sg the S-group
     * @param check unused: an S-group already in the molecule is never added twice
     */
    public void addSgroup(Sgroup sg, boolean check) {
        addSgroup(sg);
    }

    /**
     * Adds an S-group.
     * @param sg the S-group
     */
    public void addSgroup(Sgroup sg) {
        if (!sgroups.contains(sg)) {
            sgroups.add(sg);
        }
    }

    /**
     * Removes an S-group; its atoms stay, its children go to its parent S-group.
     * @param sg the S-group
     */
    public void ungroupSgroup(Sgroup sg) {
        if (!sgroups.remove(sg)) {
            return;
        }
        Sgroup parent = sg.getParentSgroup();
        for (int i = sg.getChildSgroupCount() - 1; i >= 0; i--) {
            Sgroup child = sg.getChildSgroup(i);
            child.setParentSgroup(parent);
            if (parent != null) {
                parent.addChildSgroupOnly(child);
            }
        }
        if (parent != null) {
            parent.removeChildSgroup(sg);
        }
        sg.setParentSgroup(null);
    }

    /**
     * Removes all S-groups; the atoms stay.
     * @param flags unused: all S-groups are ungrouped
     */
    public void ungroupSgroups(int flags) {
        for (Sgroup sg : getSgroupArray()) {
            ungroupSgroup(sg);
        }
    }

    /**
     * Expands the contracted superatom-like S-groups (types 0 and 1): the graph always holds their atoms, so
     * expanding sets their state to expanded (1).
     * @return true if an S-group changed
     */
    public boolean expandSgroups() {
        boolean changed = false;
        for (Sgroup sg : sgroups) {
            if ((sg.getType() == 0 || sg.getType() == 1) && sg.getXState() != 1) {
                sg.setXState(1);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * @param a an atom
     * @return the S-groups that contain the atom
     */
    public Sgroup[] findAllSgroupContaining(MolAtom a) {
        List<Sgroup> res = new ArrayList<Sgroup>();
        for (Sgroup sg : sgroups) {
            if (sg.hasAtom(a)) {
                res.add(sg);
            }
        }
        return res.toArray(new Sgroup[res.size()]);
    }

    /**
     * @param a an atom
     * @return the multicentre S-group whose central atom is a or that contains a, null if none
     */
    public MulticenterSgroup findContainingMulticenterSgroup(MolAtom a) {
        for (Sgroup sg : sgroups) {
            if (sg instanceof MulticenterSgroup && ((MulticenterSgroup) sg).getCentralAtom() == a) {
                return (MulticenterSgroup) sg;
            }
        }
        for (Sgroup sg : sgroups) {
            if (sg instanceof MulticenterSgroup && sg.hasAtom(a)) {
                return (MulticenterSgroup) sg;
            }
        }
        return null;
    }
}
