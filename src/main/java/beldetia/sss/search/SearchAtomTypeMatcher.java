package beldetia.sss.search;

import beldetia.sss.search.searchmap.SearchMap;
import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * Restricts each query atom row of the search map to the target atoms having
 * the same atomic number. Target atoms with atomic number 109 or above may
 * match any query atom.
 *
 */
public class SearchAtomTypeMatcher implements MoleculeMatcher {

    private StructureSearch searcher;
    private BitSet[] atomTypeSets;

    public SearchAtomTypeMatcher() {
        
    }
    
    /**
     * {@inheritDoc}
     * 
     * Invalidates the cached atomTypeSets of the current target when setting new target.
     * 
     * @see beldetia.sss.search.MoleculeMatcher#setTarget(beldetia.struc.Molecule)
     */
    @Override
    public void setTarget(Molecule mol) {
        // Dropped so the next compareAllAtoms builds the sets from the new target.
        this.atomTypeSets = null;
    }

    @Override
    public void setQuery(Molecule mol) {
    }

    @Override
    public void setSearcher(StructureSearch searcher) {
        this.searcher = searcher;
    }

    @Override
    public void compareAllAtoms(SearchMap searchMap) {
        // The sets come from the target graph. The rows are walked over the query graph.
        buildAtomTypeSets(searcher.searchGraph);
        for (int queryAtomIdx = 0, size = searcher.queryData.searchGraph.getAtomCount(); queryAtomIdx < size; queryAtomIdx++) {
            int queryAtno = searcher.queryData.searchGraph.getAtno(queryAtomIdx);
            if (queryAtno < atomTypeSets.length) { // query atoms with atno 109 or above are not restricted
                // Narrows this query row to target atoms sharing its atno, as precomputed in
                // atomTypeSets.
                searchMap.andRowNoLog(queryAtomIdx, atomTypeSets[queryAtno]);
            }
        }
    }

    private void buildAtomTypeSets(ReadOnlySearchData targetData) {
        int targetAtomCount = targetData.getAtomCount();
        if (atomTypeSets == null || atomTypeSets[0].length() != targetAtomCount) {
            // One set for each atno from 0 to 108. Each holds the target atom indices allowed for
            // that query atno.
            atomTypeSets = new BitSet[109];
            for (int atno = 0; atno < atomTypeSets.length; atno++) {
                atomTypeSets[atno] = new BitSet(targetAtomCount);
            }
            for (int targetAtomIdx = 0; targetAtomIdx < targetAtomCount; targetAtomIdx++) {
                int targetAtno = targetData.getAtno(targetAtomIdx);
                if (targetAtno < atomTypeSets.length) {
                    atomTypeSets[targetAtno].set(targetAtomIdx);
                } else {
                    // A target atom with atno 109 or above goes into every set, so any restricted
                    // query atom may map to it.
                    for (int atno = 0; atno < atomTypeSets.length; atno++) {
                         atomTypeSets[atno].set(targetAtomIdx);
                    }
                }
            }
        }
    }
    
 
    @Override
    public boolean isSpecialQueryH(int queryAtom) {
        return false;
    }

    @Override
    public boolean isSpecialTargetH(int targetAtom) {
        return false;
    }

    @Override
    public boolean refine(int row, SearchMap searchMap) {
        return false;
    }

}
