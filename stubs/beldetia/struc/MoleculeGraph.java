/* Working replacement for the toolkit's molecule graph (beldetia.struc.MoleculeGraph), written from its callers in beldetia SSS. */
package beldetia.struc;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

import org.openscience.cdk.graph.MinimumCycleBasis;
import org.openscience.cdk.graph.RelevantCycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;

import beldetia.core.util.BondTable;

/**
 * A graph of atoms and bonds. The base of {@link Molecule}; also used as a plain graph and, as
 * {@link SelectionMolecule}, as a view on the atoms of another molecule.
 */
public class MoleculeGraph {

    /** Above this atom count a graph counts as large. */
    private static final int LARGE_MOLECULE_ATOM_COUNT = 1000;

    /** The atoms in index order. */
    protected ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();
    /** The bonds in index order. */
    protected ArrayList<MolBond> bonds = new ArrayList<MolBond>();

    private int modCount;
    private int structureCount;
    private int indexStamp = -1;
    private IdentityHashMap<MolAtom, Integer> atomIndex;
    private IdentityHashMap<MolBond, Integer> bondIndex;
    private int tableStamp = -1;
    private BondTable bondTable;
    private int[][] ctab;
    private int kekuleStamp = -1;
    private int[] kekuleOrders;

    /** Creates an empty graph. */
    public MoleculeGraph() {
    }

    /** Records a change of one of the atoms or bonds. */
    void changed() {
        modCount++;
    }

    /** Records a change of the atom or bond lists. */
    void structureChanged() {
        modCount++;
        structureCount++;
    }

    /**
     * A counter that grows with every change of the graph, its atoms or its bonds.
     * @return the change counter
     */
    protected int getModCount() {
        return modCount;
    }

    /**
     * A counter that grows with every change of the atom or bond lists.
     * @return the change counter
     */
    protected int getStructureCount() {
        return structureCount;
    }

    /** Brings the atom and bond lists up to date; composite molecules rebuild them from their parts. */
    protected void update() {
    }

    /** @return true if added atoms are owned by this graph (their parent is set to it) */
    protected boolean ownsAtoms() {
        return true;
    }

    // ---------------------------------------------------------------- atoms and bonds

    /** @return the number of atoms */
    public int getAtomCount() {
        update();
        return atoms.size();
    }

    /**
     * @param i atom index
     * @return the i-th atom
     */
    public MolAtom getAtom(int i) {
        update();
        return atoms.get(i);
    }

    /** @return a new array of the atoms in index order */
    public MolAtom[] getAtomArray() {
        update();
        return atoms.toArray(new MolAtom[atoms.size()]);
    }

    /** @return the number of bonds */
    public int getBondCount() {
        update();
        return bonds.size();
    }

    /**
     * @param i bond index
     * @return the i-th bond
     */
    public MolBond getBond(int i) {
        update();
        return bonds.get(i);
    }

    /** @return a new array of the bonds in index order */
    public MolBond[] getBondArray() {
        update();
        return bonds.toArray(new MolBond[bonds.size()]);
    }

    /** @return true if the graph has no atoms */
    public boolean isEmpty() {
        return getAtomCount() == 0;
    }

    private void checkIndex() {
        update();
        if (indexStamp != getStructureCount() || atomIndex == null) {
            atomIndex = new IdentityHashMap<MolAtom, Integer>();
            for (int i = 0; i < atoms.size(); i++) {
                atomIndex.put(atoms.get(i), i);
            }
            bondIndex = new IdentityHashMap<MolBond, Integer>();
            for (int i = 0; i < bonds.size(); i++) {
                bondIndex.put(bonds.get(i), i);
            }
            indexStamp = getStructureCount();
        }
    }

    /**
     * @param a an atom
     * @return its index, -1 if it is not in the graph
     */
    public int indexOf(MolAtom a) {
        checkIndex();
        Integer i = atomIndex.get(a);
        return i == null ? -1 : i;
    }

    /**
     * @param b a bond
     * @return its index, -1 if it is not in the graph
     */
    public int indexOf(MolBond b) {
        checkIndex();
        Integer i = bondIndex.get(b);
        return i == null ? -1 : i;
    }

    /**
     * Adds an atom (nothing if it is already in).
     * @param a the atom
     */
    public void add(MolAtom a) {
        if (indexOf(a) >= 0) {
            return;
        }
        atoms.add(a);
        if (ownsAtoms()) {
            a.setParent(this);
        }
        structureChanged();
        atomIndex.put(a, atoms.size() - 1);
        indexStamp = getStructureCount();
    }

    /**
     * Adds a bond and attaches it to its atoms (nothing if it is already in).
     * @param b the bond
     */
    public void add(MolBond b) {
        if (indexOf(b) >= 0) {
            return;
        }
        bonds.add(b);
        b.getAtom1().addBondRef(b);
        b.getAtom2().addBondRef(b);
        structureChanged();
        bondIndex.put(b, bonds.size() - 1);
        indexStamp = getStructureCount();
    }

    /**
     * Copies this graph into another: the destination's atoms and bonds are replaced by copies of these.
     * @param dst the destination
     */
    public void clonecopy(MoleculeGraph dst) {
        copyGraphInto(dst);
    }

    /**
     * Replaces the destination's atoms and bonds with copies of these.
     * @param dst destination graph
     * @return the map from the atoms of this graph to their copies
     */
    protected Map<MolAtom, MolAtom> copyGraphInto(MoleculeGraph dst) {
        update();
        dst.clearGraph();
        IdentityHashMap<MolAtom, MolAtom> map = new IdentityHashMap<MolAtom, MolAtom>();
        for (MolAtom a : atoms) {
            MolAtom c = a.cloneAtom();
            map.put(a, c);
            dst.atoms.add(c);
            c.setParent(dst);
        }
        for (MolBond b : bonds) {
            MolAtom a1 = map.get(b.getAtom1());
            MolAtom a2 = map.get(b.getAtom2());
            if (a1 == null || a2 == null) {
                continue;
            }
            MolBond c = b.cloneBond(a1, a2);
            c.mapCisTrans(map);
            dst.bonds.add(c);
            a1.addBondRef(c);
            a2.addBondRef(c);
        }
        for (MolAtom a : atoms) {
            MolAtom[] order = a.getLigandOrderArray();
            if (order != null) {
                MolAtom[] mapped = new MolAtom[order.length];
                for (int i = 0; i < order.length; i++) {
                    mapped[i] = map.get(order[i]);
                }
                map.get(a).setLigandOrder(mapped);
            }
        }
        dst.structureChanged();
        return map;
    }

    /** Removes all atoms and bonds from the lists of this graph (the atoms keep their bonds). */
    void clearGraph() {
        atoms.clear();
        bonds.clear();
        structureChanged();
    }

    /** @return this graph: the union of a plain graph is itself */
    public MoleculeGraph getGraphUnion() {
        return this;
    }

    // ---------------------------------------------------------------- derived tables

    private void checkTables() {
        if (tableStamp != getStructureCount() || ctab == null) {
            update();
            checkIndex();
            int n = atoms.size();
            ctab = new int[n][];
            for (int i = 0; i < n; i++) {
                MolAtom a = atoms.get(i);
                int count = 0;
                int[] row = new int[a.getBondCount()];
                for (int j = 0; j < a.getBondCount(); j++) {
                    MolBond b = a.getBond(j);
                    if (bondIndex.get(b) == null) {
                        continue;
                    }
                    Integer k = atomIndex.get(b.getOtherAtom(a));
                    if (k != null) {
                        row[count++] = k;
                    }
                }
                ctab[i] = count == row.length ? row : java.util.Arrays.copyOf(row, count);
            }
            bondTable = new BondTable(this);
            tableStamp = getStructureCount();
        }
    }

    /**
     * The connection table: for every atom the indices of its neighbours, in the atom's bond order.
     * @return the neighbour index arrays (shared; do not modify)
     */
    public int[][] getCtab() {
        checkTables();
        return ctab;
    }

    /** @return the bond table (bond index by atom index pair) */
    public BondTable getBondTable() {
        checkTables();
        return bondTable;
    }

    /** @return true if the graph has more than {@link #LARGE_MOLECULE_ATOM_COUNT} atoms */
    public boolean isLargeMolecule() {
        return getAtomCount() > LARGE_MOLECULE_ATOM_COUNT;
    }

    /**
     * The order of a bond in a Kekulé form of the graph, as CDK assigns it.
     * @param b the bond
     * @return 1, 2 or 3; 0 if no Kekulé form assigns it an order
     */
    int getKekuleOrder(MolBond b) {
        if (kekuleStamp != getModCount() || kekuleOrders == null) {
            IAtomContainer c = CDKConverter.toCDK(this, false);
            kekuleOrders = new int[c.getBondCount()];
            for (int i = 0; i < kekuleOrders.length; i++) {
                IBond.Order o = c.getBond(i).getOrder();
                kekuleOrders[i] = o == null ? 0 : o.numeric();
            }
            kekuleStamp = getModCount();
        }
        int i = indexOf(b);
        return i >= 0 && i < kekuleOrders.length ? kekuleOrders[i] : 0;
    }

    /**
     * The smallest set of smallest rings (a minimum cycle basis).
     * @return the rings as atom index arrays in ring order
     */
    public int[][] getSSSR() {
        return openPaths(new MinimumCycleBasis(getCtab()).paths());
    }

    /**
     * The complete set of smallest rings (the relevant cycles: the union of all minimum cycle bases).
     * @return the rings as atom index arrays in ring order
     */
    public int[][] getCSSR() {
        return openPaths(new RelevantCycles(getCtab()).paths());
    }

    private static int[][] openPaths(int[][] paths) {
        int[][] rings = new int[paths.length][];
        for (int i = 0; i < paths.length; i++) {
            rings[i] = java.util.Arrays.copyOf(paths[i], paths[i].length - 1);
        }
        return rings;
    }

    /**
     * The connected component of every given atom.
     * @param atomIndexes atom indices
     * @return for each given atom the id of its component (components numbered from 0 by lowest atom index)
     */
    public int[] findComponentIds(int[] atomIndexes) {
        int[] comp = componentIds();
        int[] res = new int[atomIndexes.length];
        for (int i = 0; i < atomIndexes.length; i++) {
            res[i] = comp[atomIndexes[i]];
        }
        return res;
    }

    /** @return the component id of every atom, components numbered from 0 in the order of their lowest atom */
    protected int[] componentIds() {
        int[][] g = getCtab();
        int[] comp = new int[g.length];
        java.util.Arrays.fill(comp, -1);
        int next = 0;
        int[] stack = new int[g.length];
        for (int s = 0; s < g.length; s++) {
            if (comp[s] >= 0) {
                continue;
            }
            int top = 0;
            stack[top++] = s;
            comp[s] = next;
            while (top > 0) {
                int v = stack[--top];
                for (int w : g[v]) {
                    if (comp[w] < 0) {
                        comp[w] = next;
                        stack[top++] = w;
                    }
                }
            }
            next++;
        }
        return comp;
    }

    /**
     * The connected components as views sharing the atom and bond objects of this graph.
     * @param cls the class of the views (SelectionMolecule)
     * @param type the fragmentation kind; every kind gives the connected components here
     * @return one graph per component, in the order of their lowest atom index
     */
    public MoleculeGraph[] findFrags(Class<? extends MoleculeGraph> cls, int type) {
        int[] comp = componentIds();
        int n = 0;
        for (int c : comp) {
            n = Math.max(n, c + 1);
        }
        MoleculeGraph[] frags = new MoleculeGraph[n];
        for (int i = 0; i < n; i++) {
            try {
                frags[i] = cls.newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("cannot create " + cls.getName(), e);
            }
        }
        for (int i = 0; i < comp.length; i++) {
            frags[comp[i]].add(atoms.get(i));
        }
        for (MolBond b : bonds) {
            int i = indexOf(b.getAtom1());
            if (i >= 0) {
                frags[comp[i]].add(b);
            }
        }
        return frags;
    }
}
