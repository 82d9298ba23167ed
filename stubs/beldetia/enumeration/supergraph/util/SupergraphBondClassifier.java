/* Working replacement for the toolkit's Supergraph ring classifier (beldetia.enumeration.supergraph.util.SupergraphBondClassifier),
   written from its callers in beldetia SSS. */
package beldetia.enumeration.supergraph.util;

import beldetia.core.calculations.BondClassifier;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.HashMap;

import org.openscience.cdk.ringsearch.RingSearch;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

/**
 * Ring classification of a Supergraph: an atom (a bond) is in a ring if it lies on a cycle among the atoms that can occur together
 * with it, so alternatives of one choice (list elements, members at one R atom) never close a ring between them. A molecule that
 * is no Supergraph is classified as by {@link BondClassifier}.
 */
public class SupergraphBondClassifier extends BondClassifier {

    private Supergraph supergraph;
    /** Per atom: the ring search of the atoms compatible with it. */
    private RingSearch[] searches;
    /** Per atom: for each atom its index in the compatible graph of the atom, -1 if incompatible. */
    private int[][] localIndexes;

    /**
     * Creates the classifier.
     */
    public SupergraphBondClassifier() {
    }

    @Override
    public void classify(Molecule mol) {
        if (!(mol instanceof Supergraph)) {
            supergraph = null;
            super.classify(mol);
            return;
        }
        supergraph = (Supergraph) mol;
        int[][] ctab = supergraph.getCtab();
        int n = ctab.length;
        searches = new RingSearch[n];
        localIndexes = new int[n][];
        HashMap<String, Integer> bySignature = new HashMap<String, Integer>();
        for (int v = 0; v < n; v++) {
            String key = signature(v);
            Integer same = bySignature.get(key);
            if (same != null) {
                searches[v] = searches[same];
                localIndexes[v] = localIndexes[same];
                continue;
            }
            bySignature.put(key, v);
            int[] local = new int[n];
            int count = 0;
            for (int u = 0; u < n; u++) {
                local[u] = supergraph.isCompatible(u, v) ? count++ : -1;
            }
            int[][] sub = new int[count][];
            for (int u = 0; u < n; u++) {
                if (local[u] < 0) {
                    continue;
                }
                int k = 0;
                int[] row = new int[ctab[u].length];
                for (int w : ctab[u]) {
                    if (local[w] >= 0) {
                        row[k++] = local[w];
                    }
                }
                sub[local[u]] = Arrays.copyOf(row, k);
            }
            searches[v] = new RingSearch(SilentChemObjectBuilder.getInstance().newAtomContainer(), sub);
            localIndexes[v] = local;
        }
    }

    /** The choices above an atom: atoms with the same choices are compatible with the same atoms. */
    private String signature(int sg) {
        StringBuilder sb = new StringBuilder();
        for (int id = supergraph.getID(sg); supergraph.getParentIDByID(id) != -1; id = supergraph.getParentIDByID(id)) {
            sb.append(supergraph.getParentIDByID(id)).append(':').append(supergraph.getGroupByID(id)).append(' ');
        }
        return sb.toString();
    }

    @Override
    public boolean isRingAtom(int atom) {
        if (supergraph == null) {
            return super.isRingAtom(atom);
        }
        return atom >= 0 && atom < searches.length && searches[atom].cyclic(localIndexes[atom][atom]);
    }

    @Override
    public boolean isRingBond(int a, int b) {
        if (supergraph == null) {
            return super.isRingBond(a, b);
        }
        if (a < 0 || b < 0 || a >= searches.length || b >= searches.length || localIndexes[a][b] < 0
                || supergraph.getAtom(a).getBondTo(supergraph.getAtom(b)) == null) {
            return false;
        }
        return searches[a].cyclic(localIndexes[a][a], localIndexes[a][b]);
    }
}
