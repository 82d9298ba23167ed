/* Working replacement for the toolkit's query enumerator factory (beldetia.enumeration.SearchEnumeratorFactory), written from its
   callers in beldetia SSS. A query without features to enumerate yields itself with the identity index map; R-group queries
   (flag 8) yield every combination of R-group members; tautomer search on a substructure-like type yields the tautomers of
   each structure; enumeration of link nodes, bond lists, repetition ranges and multicentre S-groups is not available and
   throws UnsupportedOperationException. */
package beldetia.enumeration;

import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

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
        if (hasEnumeratedFeature(query)) {
            throw new UnsupportedOperationException("Markush enumeration of the query: not available");
        }
        Iterator<EnumeratedMol> structures;
        if ((flags & ENUMERATE_RGROUPS) != 0 && query instanceof RgMolecule && ((RgMolecule) query).getRgroupCount() > 0) {
            structures = new RgroupEnumerator((RgMolecule) query);
        } else {
            structures = Collections.singletonList(new EnumeratedMol(query, identity(query.getAtomCount()))).iterator();
        }
        return isTautomerEnumeration(options) ? new TautomerEnumerator(structures) : structures;
    }

    /**
     * Enumerates the tautomers of each structure of another enumeration; they keep its index map (a tautomer has the
     * same atoms in the same order).
     */
    private static class TautomerEnumerator implements Iterator<EnumeratedMol> {
        private final Iterator<EnumeratedMol> structures;
        private EnumeratedMol current;
        private TautomerizationPlugin tautomers;
        private int index;

        TautomerEnumerator(Iterator<EnumeratedMol> structures) {
            this.structures = structures;
        }

        @Override
        public boolean hasNext() {
            while ((tautomers == null || index == tautomers.getStructureCount()) && structures.hasNext()) {
                current = structures.next();
                tautomers = new TautomerizationPlugin();
                tautomers.setTakeGenericTautomer(false);
                tautomers.setMolecule(current.getMol());
                tautomers.run();
                index = 0;
            }
            return tautomers != null && index < tautomers.getStructureCount();
        }

        @Override
        public EnumeratedMol next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return new EnumeratedMol(tautomers.getStructure(index++), current.getEnumToOrigRootIndexMap());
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
     * Enumerates an R-group query depth first: each R atom of a defined R-group with members is replaced by each member in turn
     * (nested R atoms of the members too), the member bonded through its attachment points (atoms 138) to the R atom's ligands.
     * The atoms of the root keep their root index in the map, the atoms of a member take the index of the root R atom it replaces.
     */
    private static class RgroupEnumerator implements Iterator<EnumeratedMol> {
        private final RgMolecule query;
        private final ArrayDeque<EnumeratedMol> stack = new ArrayDeque<EnumeratedMol>();
        private EnumeratedMol next;

        RgroupEnumerator(RgMolecule query) {
            this.query = query;
            Molecule root = query.getRoot().cloneMolecule();
            stack.push(new EnumeratedMol(root, identity(root.getAtomCount())));
        }

        @Override
        public boolean hasNext() {
            while (next == null && !stack.isEmpty()) {
                EnumeratedMol e = stack.pop();
                int r = findRgroupAtom(e.getMol());
                if (r < 0) {
                    next = e;
                } else {
                    int g = query.findRgroupIndex(e.getMol().getAtom(r).getRgroup());
                    for (int j = query.getRgroupMemberCount(g) - 1; j >= 0; j--) {
                        stack.push(replace(e, r, query.getRgroupMember(g, j)));
                    }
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
            for (int k = 0; k < ratom.getBondCount(); k++) {
                MolBond b = ratom.getBond(k);
                MolAtom ligand = b.getOtherAtom(ratom);
                MolAtom inner = attachedAtom(g, ratom.getLigandOrder(ligand), ratom.getBondCount() == 1);
                bonds.add(b.getAtom1() == ratom ? b.cloneBond(inner, ligand) : b.cloneBond(ligand, inner));
            }
            Map<MolAtom, Integer> origin = new IdentityHashMap<MolAtom, Integer>();
            for (int i = 0; i < m.getAtomCount(); i++) {
                origin.put(m.getAtom(i), e.getEnumToOrigRootIndexMap()[i]);
            }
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
            int[] map = new int[m.getAtomCount()];
            for (int i = 0; i < map.length; i++) {
                map[i] = origin.get(m.getAtom(i));
            }
            return new EnumeratedMol(m, map);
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
