/* Working replacement for the toolkit's query enumerator factory (beldetia.enumeration.SearchEnumeratorFactory), written from its
   callers in beldetia SSS. A query without features to enumerate yields itself with the identity index map; enumeration of
   R-groups (flag 8), link nodes, bond lists, repetition ranges and multicentre S-groups, and tautomer enumeration, are not
   available and throw UnsupportedOperationException. */
package beldetia.enumeration;

import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.Collections;
import java.util.Iterator;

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
        if (isTautomerEnumeration(options)) {
            throw new UnsupportedOperationException("Tautomer enumeration of the query: not available");
        }
        if ((flags & ENUMERATE_RGROUPS) != 0 && query instanceof RgMolecule && ((RgMolecule) query).getRgroupCount() > 0) {
            throw new UnsupportedOperationException("R-group enumeration of the query: not available");
        }
        if (hasEnumeratedFeature(query)) {
            throw new UnsupportedOperationException("Markush enumeration of the query: not available");
        }
        int n = query.getAtomCount();
        int[] map = new int[n];
        for (int i = 0; i < n; i++) {
            map[i] = i;
        }
        return Collections.singletonList(new EnumeratedMol(query, map)).iterator();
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
