/* Working replacement for the toolkit's query enumerator factory (beldetia.enumeration.SearchEnumeratorFactory), written from its
   callers in beldetia SSS. A query without features to enumerate yields itself with the identity index map; R-group queries
   (flag 8) yield every combination of R-group members; tautomer search on a substructure-like type yields the tautomers of
   each structure, aromatized as the query's AROMATIZATION_METHOD property asks (without it: as they are, and aromatized); link
   nodes, repetition ranges and multicentre S-groups yield each of their structures (bond lists stay: they are matched as query
   bonds). */
package beldetia.enumeration;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Enumerates the structures a search query stands for.
 */
public class SearchEnumeratorFactory {

    /** Flag: enumerate the R-group definitions of the query. */
    public static final int ENUMERATE_RGROUPS = 8;

    private SearchEnumeratorFactory() {
    }

    /**
     * Creates the enumeration of a query. A query with nothing to enumerate gives one structure: the query itself, with the
     * identity map to its root atoms.
     * @param query the query
     * @param flags the enumeration flags ({@link #ENUMERATE_RGROUPS}; the other bits tell how atoms and bonds are to be matched)
     * @param options the search options (tautomer enumeration is asked for by tautomer search on a substructure-like type)
     * @return the enumerated structures
     */
    public static Iterator<? extends EnumeratedMol> create(Molecule query, int flags, MolSearchOptions options) {
        Iterator<EnumeratedMol> structures;
        if ((flags & ENUMERATE_RGROUPS) != 0 && query instanceof RgMolecule && ((RgMolecule) query).getRgroupCount() > 0) {
            structures = new RgroupEnumerator((RgMolecule) query);
        } else {
            structures = Collections.singletonList(new EnumeratedMol(query, identity(query.getAtomCount()))).iterator();
        }
        if (hasEnumeratedFeature(query)) {
            structures = new MarkushFeatureEnumerator(structures);
        }
        return isTautomerEnumeration(options)
                ? new TautomerEnumerator(structures, (Integer) query.getPropertyObject("AROMATIZATION_METHOD")) : structures;
    }

    /**
     * Enumerates the tautomers of each structure of another enumeration; they keep its index map (a tautomer has the
     * same atoms in the same order) and are aromatized by the method the query asks for in its AROMATIZATION_METHOD property.
     * Without that property each tautomer but the input's own form is given as it is and then aromatized, if that gives a
     * structure not given out before.
     */
    private static class TautomerEnumerator implements Iterator<EnumeratedMol> {
        private final Iterator<EnumeratedMol> structures;
        private EnumeratedMol current;
        private TautomerizationPlugin tautomers;
        private int index;
        private final Integer aromatizationMethod;
        // the aromatized form of the last tautomer given out, given next
        private Molecule aromatized;
        // the bonds and hydrogen counts of the structures given out for the current input
        private final Set<String> given = new HashSet<String>();

        TautomerEnumerator(Iterator<EnumeratedMol> structures, Integer aromatizationMethod) {
            this.structures = structures;
            this.aromatizationMethod = aromatizationMethod;
        }

        @Override
        public boolean hasNext() {
            while (aromatized == null && (tautomers == null || index == tautomers.getStructureCount()) && structures.hasNext()) {
                current = structures.next();
                tautomers = new TautomerizationPlugin();
                tautomers.setTakeGenericTautomer(false);
                tautomers.setMolecule(current.getMol());
                tautomers.run();
                index = 0;
                given.clear();
            }
            return aromatized != null || tautomers != null && index < tautomers.getStructureCount();
        }

        @Override
        public EnumeratedMol next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            Molecule tautomer = aromatized;
            aromatized = null;
            if (tautomer == null) {
                tautomer = tautomers.getStructure(index++);
                given.add(key(tautomer));
                if (aromatizationMethod != null) {
                    tautomer.aromatize(aromatizationMethod);
                } else if (index > 1) {
                    aromatized = aromatized(tautomer);
                }
            }
            return new EnumeratedMol(tautomer, current.getEnumToOrigRootIndexMap());
        }

        // a copy of the tautomer aromatized by the general method; null if that gives a structure given out before
        private Molecule aromatized(Molecule tautomer) {
            Molecule m = tautomer.cloneMolecule();
            m.aromatize(2);
            return given.add(key(m)) ? m : null;
        }

        private static String key(Molecule m) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < m.getBondCount(); i++) {
                MolBond b = m.getBond(i);
                sb.append(m.indexOf(b.getAtom1())).append('-').append(m.indexOf(b.getAtom2())).append(':').append(b.getType());
            }
            for (int i = 0; i < m.getAtomCount(); i++) {
                sb.append(',').append(m.getAtom(i).getImplicitHcount());
            }
            return sb.toString();
        }
    }

    private static int[] identity(int n) {
        int[] map = new int[n];
        for (int i = 0; i < n; i++) {
            map[i] = i;
        }
        return map;
    }

    /**
     * Expands each structure of another enumeration depth first: a structure with a feature to expand is replaced by its
     * variants in order, one without is given out.
     */
    private abstract static class DepthFirstEnumerator implements Iterator<EnumeratedMol> {
        private final Iterator<EnumeratedMol> structures;
        private final ArrayDeque<EnumeratedMol> stack = new ArrayDeque<EnumeratedMol>();
        private EnumeratedMol next;

        DepthFirstEnumerator(Iterator<EnumeratedMol> structures) {
            this.structures = structures;
        }

        // the variants of the first feature of e to expand; null if there is none
        abstract List<EnumeratedMol> expandFirstFeature(EnumeratedMol e);

        @Override
        public boolean hasNext() {
            while (next == null && (!stack.isEmpty() || structures.hasNext())) {
                EnumeratedMol e = stack.isEmpty() ? structures.next() : stack.pop();
                List<EnumeratedMol> variants = expandFirstFeature(e);
                if (variants == null) {
                    next = e;
                }
                for (int i = variants == null ? -1 : variants.size() - 1; i >= 0; i--) {
                    stack.push(variants.get(i));
                }
            }
            return next != null;
        }

        @Override
        public EnumeratedMol next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            EnumeratedMol e = next;
            next = null;
            return e;
        }
    }

    // the root index of each atom of a copy of e's structure
    private static Map<MolAtom, Integer> origins(EnumeratedMol e, Molecule copy) {
        Map<MolAtom, Integer> origin = new IdentityHashMap<MolAtom, Integer>();
        for (int i = 0; i < copy.getAtomCount(); i++) {
            origin.put(copy.getAtom(i), e.getEnumToOrigRootIndexMap()[i]);
        }
        return origin;
    }

    // the root index of each atom of m
    private static int[] map(Molecule m, Map<MolAtom, Integer> origin) {
        int[] map = new int[m.getAtomCount()];
        for (int i = 0; i < map.length; i++) {
            map[i] = origin.get(m.getAtom(i));
        }
        return map;
    }

    /**
     * Enumerates an R-group query depth first: each R atom of a defined R-group with members is replaced by each member in turn
     * (nested R atoms of the members too), the member bonded through its attachment points (atoms 138) to the R atom's ligands.
     * The atoms of the root keep their root index in the map, the atoms of a member take the index of the root R atom it replaces.
     */
    private static class RgroupEnumerator extends DepthFirstEnumerator {
        private final RgMolecule query;

        RgroupEnumerator(RgMolecule query) {
            super(Collections.singletonList(new EnumeratedMol(query.getRoot().cloneMolecule(),
                    identity(query.getRoot().getAtomCount()))).iterator());
            this.query = query;
        }

        @Override
        List<EnumeratedMol> expandFirstFeature(EnumeratedMol e) {
            int r = findRgroupAtom(e.getMol());
            if (r < 0) {
                return null;
            }
            int g = query.findRgroupIndex(e.getMol().getAtom(r).getRgroup());
            List<EnumeratedMol> variants = new ArrayList<EnumeratedMol>();
            for (int j = 0; j < query.getRgroupMemberCount(g); j++) {
                variants.add(replace(e, r, query.getRgroupMember(g, j)));
            }
            return variants;
        }

        // the first R atom of a defined R-group with members, -1 if none
        private int findRgroupAtom(Molecule m) {
            for (int i = 0; i < m.getAtomCount(); i++) {
                MolAtom a = m.getAtom(i);
                if (a.getAtno() == 134 && a.getRgroup() > 0) {
                    int g = query.findRgroupIndex(a.getRgroup());
                    if (g >= 0 && query.getRgroupMemberCount(g) > 0) {
                        return i;
                    }
                }
            }
            return -1;
        }

        // a copy of e with the R atom r replaced by a copy of the member
        private static EnumeratedMol replace(EnumeratedMol e, int r, Molecule member) {
            Molecule m = e.getMol().cloneMolecule();
            Molecule g = member.cloneMolecule();
            MolAtom ratom = m.getAtom(r);
            List<MolBond> bonds = new ArrayList<MolBond>();
            List<MolAtom> inners = new ArrayList<MolAtom>();
            for (int k = 0; k < ratom.getBondCount(); k++) {
                MolBond b = ratom.getBond(k);
                MolAtom ligand = b.getOtherAtom(ratom);
                MolAtom inner = attachedAtom(g, ratom.getLigandOrder(ligand), ratom.getBondCount() == 1);
                bonds.add(b.getAtom1() == ratom ? b.cloneBond(inner, ligand) : b.cloneBond(ligand, inner));
                inners.add(inner);
            }
            Map<MolAtom, Integer> origin = origins(e, m);
            m.removeAtom(ratom);
            for (MolAtom a : g.getAtomArray()) {
                if (a.getAtno() == 138) {
                    g.removeAtom(a);
                }
            }
            for (MolAtom a : g.getAtomArray()) {
                origin.put(a, e.getEnumToOrigRootIndexMap()[r]);
            }
            m.fuse(g);
            for (MolBond b : bonds) {
                m.add(b);
            }
            // the hydrogens of the member atoms count the bonds they are joined by
            for (MolAtom a : inners) {
                a.valenceCheck();
            }
            return new EnumeratedMol(m, map(m, origin));
        }

        // the member atom bonded to the attachment point of the given order (or to the first one for an R atom with one bond)
        private static MolAtom attachedAtom(Molecule member, int order, boolean single) {
            MolAtom first = null;
            for (int i = 0; i < member.getAtomCount(); i++) {
                MolAtom a = member.getAtom(i);
                if (a.getAtno() != 138 || a.getBondCount() == 0) {
                    continue;
                }
                if (a.getRgroupAttachmentPointOrder() == order) {
                    return a.getLigand(0);
                }
                if (first == null) {
                    first = a;
                }
            }
            if (single && first != null) {
                return first.getLigand(0);
            }
            throw new IllegalArgumentException("R-group member without attachment point " + order);
        }
    }

    /**
     * Enumerates, depth first, the link nodes (the link atom repeated 1 to its maximum times), the repeating units with a
     * repetition range (the unit repeated each count of the range) and the multicentre S-groups (the central atom's bonds moved
     * to each position) of each structure of another enumeration. Copies of an atom keep its index in the map.
     */
    private static class MarkushFeatureEnumerator extends DepthFirstEnumerator {

        MarkushFeatureEnumerator(Iterator<EnumeratedMol> structures) {
            super(structures);
        }

        // the variants of the first link node, repetition range or multicentre S-group; null if there is none
        @Override
        List<EnumeratedMol> expandFirstFeature(EnumeratedMol e) {
            Molecule m = e.getMol();
            List<EnumeratedMol> variants = new ArrayList<EnumeratedMol>();
            for (int i = 0; i < m.getAtomCount(); i++) {
                if (m.getAtom(i).isLinkNode()) {
                    for (int k = 1; k <= m.getAtom(i).getMaxRepetitions(); k++) {
                        variants.add(repeat(e, new int[] {i}, k, -1));
                    }
                    return variants;
                }
            }
            for (int s = 0; s < m.getSgroupCount(); s++) {
                Sgroup sg = m.getSgroup(s);
                if (sg instanceof MulticenterSgroup && ((MulticenterSgroup) sg).getCentralAtom() != null) {
                    for (int p = 0; p < sg.getAtomCount(); p++) {
                        if (sg.getAtom(p) != ((MulticenterSgroup) sg).getCentralAtom()) {
                            variants.add(multicentre(e, s, m.indexOf(sg.getAtom(p))));
                        }
                    }
                    return variants;
                }
                if (sg instanceof RepeatingUnitSgroup && !PolymerUtil.isPolymerSgroup(sg)) {
                    int[] unit = new int[sg.getAtomCount()];
                    for (int k = 0; k < unit.length; k++) {
                        unit[k] = m.indexOf(sg.getAtom(k));
                    }
                    for (int count : ExpansionUtil.getRepetitionCounts(sg.getSubscript())) {
                        variants.add(repeat(e, unit, count, s));
                    }
                    return variants;
                }
            }
            return null;
        }

        /**
         * A copy of e with the unit (atom indexes) repeated count times in a chain between its two outer neighbours (count 0:
         * the unit removed and the neighbours bonded); the repeating unit S-group (index, -1 for a link node) removed.
         */
        private static EnumeratedMol repeat(EnumeratedMol e, int[] unitIndexes, int count, int sgroup) {
            Molecule m = e.getMol().cloneMolecule();
            Map<MolAtom, Integer> origin = origins(e, m);
            List<MolAtom> unit = new ArrayList<MolAtom>();
            for (int i : unitIndexes) {
                unit.add(m.getAtom(i));
                m.getAtom(i).setMaxRepetitions(1);
            }
            List<MolBond> crossing = new ArrayList<MolBond>();
            List<MolBond> inner = new ArrayList<MolBond>();
            ExpansionUtil.splitUnitBonds(m, unit, crossing, inner);
            if (crossing.size() != 2) {
                throw new UnsupportedOperationException("repetition of a unit with " + crossing.size() + " outer bonds: not available");
            }
            if (sgroup >= 0) {
                m.ungroupSgroup(m.getSgroup(sgroup));
            }
            MolBond head = crossing.get(0);
            MolBond tail = crossing.get(1);
            MolAtom x = unit.contains(head.getAtom1()) ? head.getAtom2() : head.getAtom1();
            MolAtom h = head.getOtherAtom(x);
            MolAtom t = unit.contains(tail.getAtom1()) ? tail.getAtom1() : tail.getAtom2();
            MolAtom y = tail.getOtherAtom(t);
            m.removeBond(tail);
            MolAtom last = t;
            for (int c = 1; c < count; c++) {
                Map<MolAtom, MolAtom> copy = new IdentityHashMap<MolAtom, MolAtom>();
                for (MolAtom a : unit) {
                    MolAtom n = a.cloneAtom();
                    m.add(n);
                    copy.put(a, n);
                    origin.put(n, origin.get(a));
                }
                for (MolBond b : inner) {
                    m.add(b.cloneBond(copy.get(b.getAtom1()), copy.get(b.getAtom2())));
                }
                m.add(head.cloneBond(last, copy.get(h)));
                last = copy.get(t);
            }
            if (count == 0) {
                for (MolAtom a : unit) {
                    m.removeAtom(a);
                }
                m.add(head.cloneBond(x, y));
            } else {
                m.add(tail.getAtom1() == t ? tail.cloneBond(last, y) : tail.cloneBond(y, last));
            }
            return new EnumeratedMol(m, map(m, origin));
        }

        // a copy of e with the bonds of the multicentre S-group's central atom moved to the position (atom index)
        private static EnumeratedMol multicentre(EnumeratedMol e, int sgroup, int position) {
            Molecule m = e.getMol().cloneMolecule();
            Map<MolAtom, Integer> origin = origins(e, m);
            MulticenterSgroup sg = (MulticenterSgroup) m.getSgroup(sgroup);
            MolAtom central = sg.getCentralAtom();
            MolAtom p = m.getAtom(position);
            for (int k = 0; k < central.getBondCount(); k++) {
                MolBond b = central.getBond(k);
                if (b.getType() != 9) {
                    m.add(b.getAtom1() == central ? b.cloneBond(p, b.getAtom2()) : b.cloneBond(b.getAtom1(), p));
                }
            }
            m.ungroupSgroup(sg);
            m.removeAtom(central);
            return new EnumeratedMol(m, map(m, origin));
        }
    }

    // tautomer search (1 or 3) on a type that is not a full type (4, 5, 7) enumerates the query into tautomers
    private static boolean isTautomerEnumeration(MolSearchOptions options) {
        int tautomer = options.getTautomerSearch();
        int type = options.getSearchType();
        return (tautomer == 1 || tautomer == 3) && type != 4 && type != 5 && type != 7;
    }

    // link nodes, bond lists, repetition ranges and multicentre S-groups stand for several structures
    private static boolean hasEnumeratedFeature(Molecule query) {
        MoleculeGraph g = query.getGraphUnion();
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            if (a.isLinkNode() || a.getAtno() == 137) {
                return true;
            }
        }
        return ExpansionUtil.hasMarkushSgroup(query);
    }
}
