/* Working replacement for the toolkit's S-group (beldetia.struc.Sgroup), written from its callers in beldetia SSS. */
package beldetia.struc;

import java.util.ArrayList;
import java.util.Map;

/**
 * An S-group: a set of atoms of a molecule with a type, nesting and bracket data.
 * <p>
 * Types as the search code reads them: 0 and 1 expandable (superatom-like), 2, 3 and 11 polymer types, 10 data.
 */
public class Sgroup {

    private int type;
    private int subType;
    private int componentNumber = -1;
    private int connectivity;
    private String subscript;
    private int xstate;
    private final ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
    private Sgroup parentSgroup;
    private final ArrayList<Sgroup> children = new ArrayList<Sgroup>();

    /**
     * Creates an S-group.
     * @param parent the molecule it belongs to (it is not added to it, and not kept)
     * @param type the S-group type
     */
    public Sgroup(Molecule parent, int type) {
        this.type = type;
    }

    /**
     * Copies this S-group with atoms mapped; nesting links are not copied.
     * @param parent the molecule of the copy
     * @param map atom map
     * @return the copy
     */
    Sgroup cloneSgroup(Molecule parent, Map<MolAtom, MolAtom> map) {
        Sgroup c = newInstance(parent);
        c.copyFrom(this);
        for (MolAtom a : atoms) {
            MolAtom m = map.get(a);
            if (m != null) {
                c.atoms.add(m);
            }
        }
        c.copySpecial(this, map);
        return c;
    }

    /**
     * @param parent molecule of the new S-group
     * @return a new empty S-group of the same class and type
     */
    protected Sgroup newInstance(Molecule parent) {
        return new Sgroup(parent, type);
    }

    private void copyFrom(Sgroup s) {
        type = s.type;
        subType = s.subType;
        componentNumber = s.componentNumber;
        connectivity = s.connectivity;
        subscript = s.subscript;
        xstate = s.xstate;
    }

    /**
     * Copies the data of a subclass from another S-group.
     * @param s the source
     * @param map atom map
     */
    protected void copySpecial(Sgroup s, Map<MolAtom, MolAtom> map) {
    }

    /** @return the S-group type */
    public int getType() {
        return type;
    }

    /** @return the subtype: 1 alternating, 2 random, 3 block, 0 unspecified */
    public int getSubType() {
        return subType;
    }

    /** @param t the subtype: 1 alternating, 2 random, 3 block, 0 unspecified */
    public void setSubType(int t) {
        this.subType = t;
    }

    /** @return the order number of a component in an ordered mixture, -1 if none */
    public int getComponentNumber() {
        return componentNumber;
    }

    /** @param n the order number of a component in an ordered mixture, -1 if none */
    public void setComponentNumber(int n) {
        this.componentNumber = n;
    }

    /** @return the connectivity (head-to-tail etc.), 0 unspecified */
    public int getConnectivity() {
        return connectivity;
    }

    /** @param c the connectivity, 0 unspecified */
    public void setConnectivity(int c) {
        this.connectivity = c;
    }

    /** @return the bracket subscript, null if none */
    public String getSubscript() {
        return subscript;
    }

    /** @param s the bracket subscript */
    public void setSubscript(String s) {
        this.subscript = s;
    }

    /** @return the expansion state: 1 expanded, 0 contracted */
    public int getXState() {
        return xstate;
    }

    /** @param x the expansion state: 1 expanded, 0 contracted */
    public void setXState(int x) {
        this.xstate = x;
    }

    // ---------------------------------------------------------------- atoms

    /** @return the number of atoms */
    public int getAtomCount() {
        return atoms.size();
    }

    /**
     * @param i index
     * @return the i-th atom
     */
    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    /** @return a new array of the atoms */
    public MolAtom[] getAtomArray() {
        return atoms.toArray(new MolAtom[atoms.size()]);
    }

    /**
     * Adds an atom (nothing if it is in already).
     * @param a the atom
     */
    public void add(MolAtom a) {
        if (!atoms.contains(a)) {
            atoms.add(a);
        }
    }

    /**
     * Removes an atom from the S-group (not from the molecule).
     * @param a the atom
     */
    public void removeAtom(MolAtom a) {
        atoms.remove(a);
    }

    /**
     * @param a an atom
     * @return true if the atom belongs to the S-group
     */
    public boolean hasAtom(MolAtom a) {
        return atoms.contains(a);
    }

    /** @return the bonds with exactly one atom in the S-group, in the order of the atoms and their bonds */
    public MolBond[] findCrossingBonds() {
        ArrayList<MolBond> res = new ArrayList<MolBond>();
        for (MolAtom a : atoms) {
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                if (!atoms.contains(b.getOtherAtom(a)) && !res.contains(b)) {
                    res.add(b);
                }
            }
        }
        return res.toArray(new MolBond[res.size()]);
    }

    /** @return a view of the S-group atoms and the bonds between them (the same objects) */
    public MoleculeGraph getSgroupGraph() {
        SelectionMolecule g = new SelectionMolecule();
        for (MolAtom a : atoms) {
            g.add(a);
        }
        for (MolAtom a : atoms) {
            for (int i = 0; i < a.getBondCount(); i++) {
                MolBond b = a.getBond(i);
                if (atoms.contains(b.getOtherAtom(a))) {
                    g.add(b);
                }
            }
        }
        return g;
    }

    // ---------------------------------------------------------------- nesting

    /** @return the parent S-group, null if none */
    public Sgroup getParentSgroup() {
        return parentSgroup;
    }

    void setParentSgroup(Sgroup p) {
        this.parentSgroup = p;
    }

    /** @return the number of child S-groups */
    public int getChildSgroupCount() {
        return children.size();
    }

    /**
     * @param i index
     * @return the i-th child S-group
     */
    public Sgroup getChildSgroup(int i) {
        return children.get(i);
    }

    /**
     * Adds a child S-group and makes this its parent.
     * @param child the child
     */
    public void addChildSgroup(Sgroup child) {
        addChildSgroupOnly(child);
        child.parentSgroup = this;
    }

    void addChildSgroupOnly(Sgroup child) {
        if (!children.contains(child)) {
            children.add(child);
        }
    }

    void removeChildSgroup(Sgroup child) {
        children.remove(child);
    }
}
