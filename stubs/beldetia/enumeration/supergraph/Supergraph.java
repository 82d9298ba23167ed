/* Working replacement for the toolkit's Supergraph (beldetia.enumeration.supergraph.Supergraph), written from its callers in beldetia SSS.
   Real for R-group molecules (every member attached at every R atom occurrence, nested R-groups), atom lists of a target (one atom
   per element), link nodes and repeating units with a repetition range (one chain of copies per count), multicentre S-groups (the
   central atom's ligand at each end point), and plain molecules; bond lists keep their bond types. */
package beldetia.enumeration.supergraph;

import beldetia.common.util.IntVector;
import beldetia.enumeration.AromUtil;
import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * All the alternatives of a Markush structure in one graph: each R-group member attached at each R atom, atom lists as concrete
 * atoms, bonds with their Markush bond types, and a node tree telling which choice each atom belongs to.
 * <p>
 * Node tree: an R atom occurrence and an atom list are choice nodes; their children are the alternatives (the atoms and nested
 * R atoms of the members, the element atoms of a list), and children with different group ids exclude each other. The first
 * occurrence of a Markush atom has the node id equal to its graph union index.
 */
public class Supergraph extends Molecule {

    /** A node of the choice tree. */
    private static class Node {
        int parent = -1;
        int group;
        int atom = -1;
        int orig = -1;
        // a variable part whose alternatives bond an outer atom to different atoms stands in the walks as an R atom does
        boolean inWalk;
        final IntVector children = new IntVector();
    }

    private Molecule markush;
    private final ArrayList<Node> nodes = new ArrayList<Node>();
    private final IntVector atomIds = new IntVector();
    private boolean[] usedIds;
    private boolean expanded;
    private boolean target;

    /**
     * Creates an empty Supergraph, to be filled by {@link #setMolecule(Molecule, boolean)}.
     * @throws SupergraphException if it cannot be created
     */
    public Supergraph() throws SupergraphException {
    }

    /**
     * Builds the Supergraph of a Markush structure (as a target).
     * @param markush the Markush structure
     * @throws SupergraphException if it cannot be built
     */
    public Supergraph(Molecule markush) throws SupergraphException {
        setMolecule(markush, true);
    }

    /**
     * Tells whether a molecule is a Markush structure: a Supergraph, or a molecule with R-groups, atom lists, bond lists, link nodes,
     * repetition ranges, multicentre S-groups (see {@link ExpansionUtil#isMarkushMoleculeExceptHomology(Molecule)}) or homology groups.
     * @param mol the molecule
     * @return true for a Markush structure
     */
    public static boolean isMarkushMolecule(Molecule mol) {
        return mol instanceof Supergraph
                || ExpansionUtil.isMarkushMoleculeExceptHomology(mol)
                || HomologyConstants.containsHomology(mol);
    }

    /**
     * Builds the Supergraph of a Markush structure.
     * @param markush the Markush structure
     * @param isTarget true for a target, false for a query (a query keeps its atom lists, which its search matches as lists)
     * @throws SupergraphException if it cannot be built
     */
    public void setMolecule(Molecule markush, boolean isTarget) throws SupergraphException {
        removeAll();
        nodes.clear();
        atomIds.clear();
        expanded = false;
        target = isTarget;
        this.markush = markush;
        int n = markush.getAtomCount();
        usedIds = new boolean[n];
        for (int i = 0; i < n; i++) {
            nodes.add(new Node());
        }
        Molecule root = markush instanceof RgMolecule ? ((RgMolecule) markush).getRoot() : markush;
        addPart(root, -1, 0, null);
        setDim(markush.getDim());
    }

    /**
     * Adds the atoms and bonds of a root or member structure under a choice node, then its R atoms' members.
     * @param joins null for the root; for a member, the Supergraph atoms each attachment point stands for (the R atom's ligand)
     * @return the Supergraph atoms of each atom of the part; an R atom beside a repeated unit has the member atoms it is attached
     * to, an attachment point the atoms of its joins
     */
    private Map<MolAtom, int[]> addPart(Molecule part, int parent, int group, Map<MolAtom, int[]> joins)
            throws SupergraphException {
        Map<MolAtom, int[]> handles = new IdentityHashMap<MolAtom, int[]>();
        ArrayList<MolAtom> rAtoms = new ArrayList<MolAtom>();
        ArrayList<ArrayList<MolAtom>> units = new ArrayList<ArrayList<MolAtom>>();
        ArrayList<int[]> unitCounts = new ArrayList<int[]>();
        ArrayList<MolAtom> inUnits = new ArrayList<MolAtom>();
        for (int i = 0; i < part.getSgroupCount(); i++) {
            Sgroup sg = part.getSgroup(i);
            if (sg instanceof RepeatingUnitSgroup && !PolymerUtil.isPolymerSgroup(sg)) {
                ArrayList<MolAtom> unit = new ArrayList<MolAtom>();
                for (MolAtom a : sg.getAtomArray()) {
                    unit.add(a);
                }
                units.add(unit);
                unitCounts.add(ExpansionUtil.getRepetitionCounts(sg.getSubscript()));
                inUnits.addAll(unit);
            }
        }
        for (int i = 0; i < part.getAtomCount(); i++) {
            MolAtom a = part.getAtom(i);
            if (a.isLinkNode() && !inUnits.contains(a)) {
                ArrayList<MolAtom> unit = new ArrayList<MolAtom>();
                unit.add(a);
                units.add(unit);
                int[] counts = new int[a.getMaxRepetitions()];
                for (int k = 0; k < counts.length; k++) {
                    counts[k] = k + 1;
                }
                unitCounts.add(counts);
                inUnits.add(a);
            }
        }
        for (int i = 0; i < part.getAtomCount(); i++) {
            MolAtom a = part.getAtom(i);
            int orig = markush.indexOf(a);
            if (joins != null && a.getAtno() == 138 || a.getAtno() == 137 || inUnits.contains(a)) {
                continue;
            }
            if (isExpandedRAtom(a)) {
                rAtoms.add(a);
                continue;
            }
            if (target && a.getAtno() == 128 && a.getList() != null) {
                int listNode = newNode(orig, parent, group, -1);
                int[] elements = a.getList();
                int[] alt = new int[elements.length];
                int hcount = a.getImplicitHcount();
                for (int k = 0; k < alt.length; k++) {
                    a.setAtno(elements[k]);
                    a.valenceCheck();
                    MolAtom c = a.cloneAtom();
                    c.setList(null);
                    alt[k] = addAtomNode(c, orig, listNode, k);
                }
                a.setAtno(128);
                a.setImplicitHcount(hcount);
                expanded = true;
                handles.put(a, alt);
            } else {
                handles.put(a, new int[] {addAtomNode(a.cloneAtom(), orig, parent, group)});
            }
        }
        for (int i = 0; i < part.getBondCount(); i++) {
            MolBond b = part.getBond(i);
            connect(handles.get(b.getAtom1()), handles.get(b.getAtom2()), b);
        }
        if (joins != null) {
            handles.putAll(joins);
        }
        for (MolAtom r : rAtoms) {
            addRgroup(r, handles, parent, group);
        }
        for (int u = 0; u < units.size(); u++) {
            addRepetitions(part, units.get(u), unitCounts.get(u), handles, parent, group);
        }
        for (int i = 0; i < part.getSgroupCount(); i++) {
            if (part.getSgroup(i) instanceof MulticenterSgroup) {
                addMulticentre(part, (MulticenterSgroup) part.getSgroup(i), handles, parent, group);
            }
        }
        return handles;
    }

    /**
     * Adds a repeated unit (a link atom, or the atoms of a repeating unit) under a choice node: for each count a chain of that many
     * copies of the unit between its two outer neighbours (count 0: the neighbours bonded directly).
     */
    private void addRepetitions(Molecule part, ArrayList<MolAtom> unit, int[] counts, Map<MolAtom, int[]> handles, int parent,
            int group) throws SupergraphException {
        ArrayList<MolBond> crossing = new ArrayList<MolBond>();
        ArrayList<MolBond> inner = new ArrayList<MolBond>();
        ExpansionUtil.splitUnitBonds(part, unit, crossing, inner);
        for (MolAtom a : unit) {
            if (a.getAtno() == 128 || isExpandedRAtom(a)) {
                throw new SupergraphException("atom lists and R atoms in a repeated unit are not expanded");
            }
        }
        if (crossing.size() != 2) {
            throw new SupergraphException("a repeated unit with " + crossing.size() + " outer bonds is not expanded");
        }
        MolBond head = crossing.get(0);
        MolBond tail = crossing.get(1);
        MolAtom h = unit.contains(head.getAtom1()) ? head.getAtom1() : head.getAtom2();
        MolAtom t = unit.contains(tail.getAtom1()) ? tail.getAtom1() : tail.getAtom2();
        MolAtom y = tail.getOtherAtom(t);
        int choice = newNode(markush.indexOf(unit.get(0)), parent, group, -1);
        expanded = true;
        // with count 0 in the range, the part beyond the tail is an alternative of its own per count: its atoms as they are
        // for the first count, a copy for each other count
        ArrayList<MolAtom> beyond = new ArrayList<MolAtom>();
        for (int k = 0; k < counts.length && beyond.isEmpty(); k++) {
            if (counts[k] == 0) {
                collectFragment(part, y, unit, beyond);
                if (beyond.contains(head.getOtherAtom(h))) {
                    throw new SupergraphException("a repeated unit with count 0 in a ring is not expanded");
                }
                moveUnder(beyond, handles, choice, 0);
                nodes.get(choice).inWalk = true;
            }
        }
        for (int k = 0; k < counts.length; k++) {
            Map<MolAtom, int[]> end = k == 0 || beyond.isEmpty() ? handles : copyAtoms(part, beyond, choice, k);
            int[] last = handles.get(head.getOtherAtom(h));
            for (int c = 0; c < counts[k]; c++) {
                Map<MolAtom, int[]> copy = copyAtoms(part, unit, choice, k);
                connect(last, copy.get(h), head);
                last = copy.get(t);
            }
            connect(last, end.get(y), counts[k] == 0 ? head : tail);
        }
    }

    /**
     * Adds a multicentre S-group (position variation) under a choice node: the part bonded to the central atom, bonded to one end
     * point per alternative (its atoms as they are at the first end point, a copy at each other).
     */
    private void addMulticentre(Molecule part, MulticenterSgroup sg, Map<MolAtom, int[]> handles, int parent, int group)
            throws SupergraphException {
        MolAtom central = sg.getCentralAtom();
        int choice = newNode(markush.indexOf(central), parent, group, -1);
        expanded = true;
        ArrayList<MolAtom> stop = new ArrayList<MolAtom>();
        stop.add(central);
        for (int i = 0; i < central.getBondCount(); i++) {
            ArrayList<MolAtom> ligand = new ArrayList<MolAtom>();
            collectFragment(part, central.getLigand(i), stop, ligand);
            for (int k = 0; k < sg.getAtomCount(); k++) {
                if (ligand.contains(sg.getAtom(k))) {
                    throw new SupergraphException("a multicentre S-group bonded to its own end points is not expanded");
                }
            }
            moveUnder(ligand, handles, choice, 0);
            for (int k = 0; k < sg.getAtomCount(); k++) {
                Map<MolAtom, int[]> end = k == 0 ? handles : copyAtoms(part, ligand, choice, k);
                connect(handles.get(sg.getAtom(k)), end.get(central.getLigand(i)), central.getBond(i));
            }
        }
    }

    /** Collects the atoms bonded to the start atom, directly or through others, without passing the excluded atoms. */
    private static void collectFragment(Molecule part, MolAtom start, ArrayList<MolAtom> excluded, ArrayList<MolAtom> res) {
        res.add(start);
        for (int i = 0; i < start.getBondCount(); i++) {
            MolAtom n = start.getLigand(i);
            if (!excluded.contains(n) && !res.contains(n) && part.indexOf(n) >= 0) {
                collectFragment(part, n, excluded, res);
            }
        }
    }

    /** Puts the nodes of the atoms (added with their part) under the alternative of a choice node. */
    private void moveUnder(ArrayList<MolAtom> atoms, Map<MolAtom, int[]> handles, int choice, int alternative)
            throws SupergraphException {
        for (MolAtom a : atoms) {
            if (handles.get(a) == null || handles.get(a).length != 1
                    || getOrigAtomIndex(handles.get(a)[0]) != markush.indexOf(a)) {
                throw new SupergraphException("atom lists and R atoms beside a variable part are not expanded");
            }
            Node node = nodes.get(getID(handles.get(a)[0]));
            if (node.parent >= 0) {
                nodes.get(node.parent).children.removeElement(getID(handles.get(a)[0]));
            }
            node.parent = choice;
            node.group = alternative;
            nodes.get(choice).children.add(getID(handles.get(a)[0]));
        }
    }

    /** Adds a copy of the atoms and of the bonds among them as an alternative of a choice node. */
    private Map<MolAtom, int[]> copyAtoms(Molecule part, ArrayList<MolAtom> atoms, int choice, int alternative) {
        Map<MolAtom, int[]> copy = new IdentityHashMap<MolAtom, int[]>();
        for (MolAtom a : atoms) {
            MolAtom clone = a.cloneAtom();
            clone.setMaxRepetitions(1);
            copy.put(a, new int[] {addAtomNode(clone, markush.indexOf(a), choice, alternative)});
        }
        for (int i = 0; i < part.getBondCount(); i++) {
            MolBond b = part.getBond(i);
            connect(copy.get(b.getAtom1()), copy.get(b.getAtom2()), b);
        }
        return copy;
    }

    private boolean isExpandedRAtom(MolAtom a) {
        return a.getAtno() == 134 && markush instanceof RgMolecule
                && ((RgMolecule) markush).findRgroupIndex(a.getRgroup()) >= 0;
    }

    /**
     * Attaches every member of the R atom's R-group at this occurrence: attachment point n goes to the R atom's ligand of order n;
     * a ligand in a repeated unit is bonded to the member atoms when the unit is added, through the R atom's atoms in outer.
     */
    private void addRgroup(MolAtom r, Map<MolAtom, int[]> outer, int parent, int group) throws SupergraphException {
        RgMolecule rg = (RgMolecule) markush;
        int rNode = newNode(markush.indexOf(r), parent, group, -1);
        expanded = true;
        int rgIndex = rg.findRgroupIndex(r.getRgroup());
        for (int m = 0; m < rg.getRgroupMemberCount(rgIndex); m++) {
            Molecule member = rg.getRgroupMember(rgIndex, m);
            ArrayList<MolAtom> aps = new ArrayList<MolAtom>();
            Map<MolAtom, int[]> joins = new IdentityHashMap<MolAtom, int[]>();
            for (int i = 0; i < member.getAtomCount(); i++) {
                MolAtom ap = member.getAtom(i);
                if (ap.getAtno() == 138 && ap.getBondCount() > 0) {
                    aps.add(ap);
                    joins.put(ap, outer.get(ligandOfOrder(r, ap.getRgroupAttachmentPointOrder())));
                }
            }
            Map<MolAtom, int[]> inner = addPart(member, rNode, m, joins);
            for (MolAtom ap : aps) {
                MolAtom ligand = ligandOfOrder(r, ap.getRgroupAttachmentPointOrder());
                if (ligand != null) {
                    join(outer, r, ligand, inner.get(ap.getLigand(0)));
                }
            }
            if (aps.isEmpty() && member.getAtomCount() > 0 && r.getBondCount() > 0) {
                join(outer, r, r.getLigand(0), inner.get(member.getAtom(0)));
            }
        }
    }

    /** Bonds member atoms to the R atom's ligand, or adds them to the R atom's atoms if the ligand is in a repeated unit. */
    private void join(Map<MolAtom, int[]> outer, MolAtom r, MolAtom ligand, int[] inner) {
        if (outer.get(ligand) != null || inner == null) {
            connect(outer.get(ligand), inner, r.getBondTo(ligand));
        } else {
            int[] had = outer.containsKey(r) ? outer.get(r) : new int[0];
            int[] all = Arrays.copyOf(had, had.length + inner.length);
            System.arraycopy(inner, 0, all, had.length, inner.length);
            outer.put(r, all);
        }
    }

    private static MolAtom ligandOfOrder(MolAtom r, int order) {
        for (int i = 0; i < r.getBondCount(); i++) {
            if (r.getLigandOrder(r.getLigand(i)) == order) {
                return r.getLigand(i);
            }
        }
        return null;
    }

    private void connect(int[] a, int[] b, MolBond proto) {
        if (a == null || b == null) {
            return;
        }
        for (int x : a) {
            for (int y : b) {
                add(proto.cloneBond(getAtom(x), getAtom(y)));
            }
        }
    }

    private int newNode(int orig, int parent, int group, int atom) {
        int id;
        if (orig >= 0 && !usedIds[orig]) {
            usedIds[orig] = true;
            id = orig;
        } else {
            id = nodes.size();
            nodes.add(new Node());
        }
        Node node = nodes.get(id);
        node.orig = orig;
        node.parent = parent;
        node.group = group;
        node.atom = atom;
        if (parent >= 0) {
            nodes.get(parent).children.add(id);
        }
        return id;
    }

    private int addAtomNode(MolAtom copy, int orig, int parent, int group) {
        add(copy);
        int sg = getAtomCount() - 1;
        atomIds.add(newNode(orig, parent, group, sg));
        return sg;
    }

    /**
     * @return the Markush structure the Supergraph was built from
     */
    public Molecule getMolecule() {
        return markush;
    }

    /**
     * @param homology true to count homology groups as Markush features (homology groups are never expanded here)
     * @return true if building the Supergraph expanded a Markush feature (an R-group, an atom list or a repeated unit)
     */
    public boolean hasExpandedMarkushFeature(boolean homology) {
        return expanded;
    }

    /**
     * Expands the choices used by a hit into a molecule: the members and list elements the hit atoms belong to are kept, the other
     * members and elements are dropped; a choice the hit does not decide stays as its R atom or atom list. The hit is rewritten in
     * place to the atoms of the result.
     * @param options expansion options (unused: null for the defaults)
     * @param hit Supergraph atom index per query atom
     * @param aromatize true to aromatize a result without Markush features
     * @param keepMarkush unused: undecided choices always stay
     * @return the expanded molecule
     * @throws SupergraphException if the expansion fails
     */
    public Molecule expand(Object options, int[] hit, boolean aromatize, boolean keepMarkush) throws SupergraphException {
        HashMap<Integer, Integer> chosen = new HashMap<Integer, Integer>();
        for (int h : hit) {
            if (h >= 0 && h < getAtomCount()) {
                addChoices(h, chosen);
            }
        }
        Molecule res = new Molecule();
        int n = getAtomCount();
        MolAtom[] copies = new MolAtom[n];
        HashMap<Integer, MolAtom> placeholders = new HashMap<Integer, MolAtom>();
        for (int i = 0; i < n; i++) {
            int undecided = undecidedChoice(atomIds.get(i), chosen);
            if (undecided == -1) {
                copies[i] = getAtom(i).cloneAtom();
                res.add(copies[i]);
            } else if (undecided >= 0 && !placeholders.containsKey(undecided)) {
                MolAtom p = markush.getAtom(nodes.get(undecided).orig).cloneAtom();
                placeholders.put(undecided, p);
                res.add(p);
            }
        }
        for (int i = 0; i < getBondCount(); i++) {
            MolBond b = getBond(i);
            int x = indexOf(b.getAtom1());
            int y = indexOf(b.getAtom2());
            if (copies[x] != null && copies[y] != null) {
                res.add(b.cloneBond(copies[x], copies[y]));
            } else if (copies[x] != null || copies[y] != null) {
                int inside = copies[x] != null ? y : x;
                MolAtom outside = copies[x] != null ? copies[x] : copies[y];
                MolAtom p = placeholders.get(undecidedChoice(atomIds.get(inside), chosen));
                if (p != null && outside.getBondTo(p) == null) {
                    res.add(b.cloneBond(outside, p));
                }
            }
        }
        for (int i = 0; i < hit.length; i++) {
            if (hit[i] >= 0 && hit[i] < n) {
                hit[i] = res.indexOf(copies[hit[i]]);
            }
        }
        res.setDim(getDim());
        if (aromatize && !isMarkushMolecule(res)) {
            res.aromatize();
        }
        return res;
    }

    // the alternative taken at each choice node above a Supergraph atom
    private void addChoices(int sg, HashMap<Integer, Integer> chosen) {
        for (int id = getID(sg); nodes.get(id).parent != -1; id = nodes.get(id).parent) {
            chosen.put(nodes.get(id).parent, nodes.get(id).group);
        }
    }

    /**
     * @return -1 if the atom node is in the expansion, -2 if another alternative was chosen above it, else the outermost choice
     * node above it that the hit does not decide
     */
    private int undecidedChoice(int id, HashMap<Integer, Integer> chosen) {
        int res = -1;
        for (; nodes.get(id).parent != -1; id = nodes.get(id).parent) {
            Integer g = chosen.get(nodes.get(id).parent);
            if (g == null) {
                res = nodes.get(id).parent;
            } else if (g != nodes.get(id).group) {
                return -2;
            }
        }
        return res;
    }

    /** @param sg a Supergraph atom index @return the graph union index of the Markush atom it comes from */
    public int getOrigAtomIndex(int sg) {
        return nodes.get(atomIds.get(sg)).orig;
    }

    /** @param sg a Supergraph atom index @return the graph union index of the atom before homology conversion (homology groups
     * are not converted here, so the same as {@link #getOrigAtomIndex(int)}) */
    public int getHomologyConvertedIndex(int sg) {
        return getOrigAtomIndex(sg);
    }

    /** @param sg a Supergraph atom index @return the graph union indexes of the R atoms (and of the first atom of a repeated unit
     * with count 0 in its range) above the atom, outermost first, then the atom's own */
    public int[] getGraphUnionWalk(int sg) {
        IntVector walk = new IntVector();
        int id = atomIds.get(sg);
        walk.add(nodes.get(id).orig);
        for (int p = nodes.get(id).parent; p != -1; p = nodes.get(p).parent) {
            if (nodes.get(p).orig >= 0 && (markush.getAtom(nodes.get(p).orig).getAtno() == 134 || nodes.get(p).inWalk)) {
                walk.add(0, nodes.get(p).orig);
            }
        }
        return walk.toArray();
    }

    /** @param sg a Supergraph atom index @return the node id of the atom */
    public int getID(int sg) {
        return atomIds.get(sg);
    }

    /** @param id a node id @return the parent node id, -1 at the top */
    public int getParentIDByID(int id) {
        return nodes.get(id).parent;
    }

    /** @param sg a Supergraph atom index @return the parent node id, -1 for the root scaffold */
    public int getParentID(int sg) {
        return getParentIDByID(getID(sg));
    }

    /** @param id a node id @return which alternative of its parent the node is */
    public int getGroupByID(int id) {
        return nodes.get(id).group;
    }

    /** @param id a node id @return the child node ids (empty for a leaf) */
    public int[] getChildrenIDs(int id) {
        return nodes.get(id).children.toArray();
    }

    /** @param id a leaf node id @return its Supergraph atom index, -1 for a node without atom */
    public int getAtomIndex(int id) {
        return nodes.get(id).atom;
    }

    /** @param id a node id @return the graph union index of its atom, -1 for a node without atom */
    public int getOrigAtomIndexByID(int id) {
        return nodes.get(id).orig;
    }

    /** @param sg a Supergraph atom index @return the user-defined homology parent node id: -1, homology groups are not expanded */
    public int getUserDefParentID(int sg) {
        return -1;
    }

    /** @param a a Supergraph atom index @param b another @return true if both can occur in one enumerated structure */
    public boolean isCompatible(int a, int b) {
        HashMap<Integer, Integer> branches = new HashMap<Integer, Integer>();
        addChoices(a, branches);
        return undecidedChoice(getID(b), branches) != -2;
    }

    /** @param sg a Supergraph atom index @return true if its aromaticity depends on the Markush choices (marked by
     * {@link MarkushAromata}) */
    public boolean isAmbiguousAromaticAtom(int sg) {
        return AromUtil.getFirstAmbigAromRingMarker(getAtom(sg)) != null;
    }

    /** @param a a Supergraph atom index @param b another @return true if the two atoms are bound and in one ambiguous aromatic ring */
    public boolean isAmbiguousAromaticBond(int a, int b) {
        if (a < 0 || b < 0 || getAtom(a).getBondTo(getAtom(b)) == null) {
            return false;
        }
        Object pa = getAtom(a).getProperty(AromUtil.AMBIGUOUS_AROMATIC_RING_PROPERTY);
        Object pb = getAtom(b).getProperty(AromUtil.AMBIGUOUS_AROMATIC_RING_PROPERTY);
        if (pa == null || pb == null) {
            return false;
        }
        for (String marker : pa.toString().split(",")) {
            for (String other : pb.toString().split(",")) {
                if (!marker.isEmpty() && marker.equals(other)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** @param sg a Supergraph atom index @return its valence in every enumerated structure (the bonds of its Markush atom, an R atom
     * or attachment point counting as its bond, and its hydrogens), -2 if it depends on the choices (a bond list or an ambiguous
     * aromatic ring at the atom) */
    public int getValence(int sg) {
        MolAtom u = markush.getAtom(getOrigAtomIndex(sg));
        if (isAmbiguousAromaticAtom(sg)) {
            return -2;
        }
        for (int i = 0; i < u.getBondCount(); i++) {
            if (ExpansionUtil.isBondList(u.getBond(i))) {
                return -2;
            }
        }
        return u.getValence() - u.getImplicitHcount() + getAtom(sg).getImplicitHcount();
    }
}
