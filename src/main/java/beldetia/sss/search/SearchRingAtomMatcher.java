/*
 * Limits a search's candidate atom matches so that query ring atoms can map only to target ring
 * atoms. setTarget and setQuery just drop the cached ring-atom bitsets. compareAllAtoms rebuilds
 * them lazily from the searcher's molecules, original-index arrays and search graphs, so
 * setSearcher must be called first. Each query ring atom's row in the match table is then ANDed
 * with the target ring set, and non-ring query atoms stay unconstrained.
 */
package beldetia.sss.search;

import beldetia.core.calculations.BondClassifier;
import beldetia.core.calculations.RingClassifier;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.util.SupergraphBondClassifier;
import beldetia.sss.search.searchmap.SearchMap;
import beldetia.struc.Molecule;

import java.util.BitSet;

public class SearchRingAtomMatcher implements MoleculeMatcher {

    private StructureSearch searcher;
    private BitSet targetRingAtoms;
    private BitSet queryRingAtoms;

    @Override
    public void setTarget(Molecule t) {
        targetRingAtoms = null;
    }

    @Override
    public void setQuery(Molecule q) {
        queryRingAtoms = null;
    }

    @Override
    public void setSearcher(StructureSearch searcher) {
        this.searcher = searcher;
    }

    @Override
    public void compareAllAtoms(SearchMap matchTable) {
        if (queryRingAtoms == null) {
            initQueryRingAtoms();
        }
        if (targetRingAtoms == null) {
            // The classification is done lazily, on first demand.
            initTargetRingAtoms();
        }
        // Visits only set bits: starting at -1 makes the first lookup begin at 0, and nextSetBit
        // returns -1 when none remain.
        for (int i = -1; (i = queryRingAtoms.nextSetBit(i + 1)) != -1;) {
            // For example, if the target ring set is {0,1,2}, a row holding {1,3} keeps only {1}.
            matchTable.andRowNoLog(i, targetRingAtoms);
        }
    }

    private void initTargetRingAtoms() {
        Molecule t = searcher.molecule;
        int[] origIndex = searcher.origAtomIndexes;
        BitSet targetRingAtoms = new BitSet(searcher.searchGraph.getAtomCount());
        // Supergraph targets get the supergraph bond classifier; every other target uses the plain
        // BondClassifier.
        classifyRingAtoms(t, origIndex, targetRingAtoms,
                t instanceof Supergraph ?
                        new SupergraphBondClassifier()
                        : new BondClassifier(), searcher.searchGraph.getAtomCount());
        this.targetRingAtoms = targetRingAtoms;
    }

    private void initQueryRingAtoms() {
        Molecule q = searcher.queryData.molecule;
        int[] origIndex = searcher.queryData.origAtomIndexes;
        BitSet queryRingAtoms = new BitSet(searcher.queryData.searchGraph.getAtomCount());
        classifyRingAtoms(q, origIndex, queryRingAtoms, new BondClassifier(),
                searcher.queryData.searchGraph.getAtomCount());
        this.queryRingAtoms = queryRingAtoms;
    }

    private void classifyRingAtoms(Molecule m, int[] origIndex,
            BitSet ringAtoms, RingClassifier classifier, int atomCount) {
        classifier.classify(m);
        for (int i = 0; i < atomCount; i++) {
            // origIndex maps search-graph positions to molecule atom indices; a negative entry
            // leaves the bit clear, so that position counts as non-ring.
            int mi = origIndex[i];
            if (mi >= 0) {
                ringAtoms.set(i, classifier.isRingAtom(mi));
            }
        }
    }

    @Override
    public boolean isSpecialQueryH(int qi) {
        return false;
    }

    @Override
    public boolean isSpecialTargetH(int mi) {
        return false;
    }

    @Override
    public boolean refine(int qi, SearchMap matchTable) {
        return false;
    }
}
