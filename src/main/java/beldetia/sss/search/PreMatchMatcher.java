package beldetia.sss.search;

import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.searchmap.SearchMap;
import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Map;

/**
 * MoleculeMather implementation which is able to restrict the search process, so only those matches
 * will be found which contain the preset mapping of atoms
 * 
 */
public class PreMatchMatcher implements MoleculeMatcher {

    public PreMatchMatcher() {
        
    }
    
    /**
     * Stores mapping of: queryID -> targetID
     */
    private Map<Integer, Integer> matchMap = new HashMap<Integer, Integer>();
    private StructureSearch searcher;

    /* 
     * Nothing to do when setting target
     * 
     * @see beldetia.sss.search.MoleculeMatcher#setTarget(beldetia.struc.Molecule)
     */
    @Override
    public void setTarget(Molecule mol) {
    }

    /*
     * Nothing to do when setting query 
     * 
     * @see beldetia.sss.search.MoleculeMatcher#setQuery(beldetia.struc.Molecule)
     */
    @Override
    public void setQuery(Molecule mol) {
    }

    @Override
    public void setSearcher(StructureSearch searcher) {
        this.searcher = searcher;
    }

    @Override
    public void compareAllAtoms(SearchMap searchMap) {
        // The stored ids use SEARCHER_INPUT numbering, but the search map is indexed in
        // SEARCH_INTERNAL numbering. Both query and target ids are mapped through their own stack
        // before use.
        MolStack.MolStackMapper queryAStoIS = searcher.queryData.molStack.getMapper(MolStack.LayerName.SEARCHER_INPUT, MolStack.LayerName.SEARCH_INTERNAL);
        MolStack.MolStackMapper targetAStoIS = searcher.molStack.getMapper(MolStack.LayerName.SEARCHER_INPUT, MolStack.LayerName.SEARCH_INTERNAL);
        
        for(Integer qid : matchMap.keySet()) {
            Integer tid = matchMap.get(qid);
            
            int qindex = queryAStoIS.getIdx(qid);
            int tindex = targetAStoIS.getIdx(tid);
            
            // An index of -1 means the atom has no internal counterpart. Such a pair is skipped
            // silently, so its restriction is not applied in this search.
            if(qindex == -1 || tindex == -1) {
                // TODO: think about pre-filter changes -> can we be sure, that these elements always exist?
                continue;
            }
            
            // Each remaining pair is handed to the searcher as one internal query row and one
            // internal target column.
            searcher.clearRowColumn(qindex, tindex);
        }
    }

    @Override
    public boolean isSpecialQueryH(int index) {
        // The incoming index is in ATOM_REARRANGED numbering. It is mapped back to input numbering
        // because the match map keys are input ids.
        int idx = searcher.queryData.molStack.getIdx(MolStack.LayerName.ATOM_REARRANGED, MolStack.LayerName.SEARCHER_INPUT, index);
        return matchMap.keySet().contains(idx);
    }

    @Override
    public boolean isSpecialTargetH(int index) {
        int idx = searcher.molStack.getIdx(MolStack.LayerName.ATOM_REARRANGED, MolStack.LayerName.SEARCHER_INPUT, index);
        // Looks the id up among the target values. Two query atoms may share one target, so the
        // values are not necessarily distinct.
        return matchMap.values().contains(idx);
    }

    @Override
    public boolean refine(int row, SearchMap searchMap) {
        return false;
    }

    /**
     * Add a pair of matched query-target atoms to be preserved by the search process
     * 
     * @param queryID index of query atom in original query
     * @param targetID index of target atom in original target
     */
    public void addMatch(int queryID, int targetID) {
        // A second call with the same query id replaces the earlier target for that atom.
        this.matchMap.put(queryID, targetID);
    }
    
    /**
     * Add matched query-target atoms to be preserved by the search process,
     * pairing the first {@code numAtoms} elements of the two arrays.
     * 
     * @param queryIndices query atom indices
     * @param targetIndices target atom indices
     * @param numAtoms number of pairs to add
     */
    public void addMatch(int[] queryIndices, int[] targetIndices, int numAtoms) {
        
        // numAtoms larger than either array throws ArrayIndexOutOfBoundsException. Pairs stored
        // before that point remain.
        for(int i = 0; i < numAtoms; ++i) {
            addMatch(queryIndices[i], targetIndices[i]);
        }
        
    }

    /**
     * Clear all previous matches
     */
    public void clearMatch() {
        this.matchMap.clear();
    }
    
    /**
     * Get the ids of query atoms in the match map
     * 
     * @return query atom ids
     */
    public int[] getQueryAtoms() {
        // The order follows the HashMap iteration order, not insertion order. It matches
        // getTargetAtoms index by index as long as the map is not changed between the two calls.
        return toPrimitive(matchMap.keySet().toArray(new Integer[] {}));
    }
    
    /**
     * Get the ids of target atoms in the match map
     * 
     * @return target atom ids
     */
    public int[] getTargetAtoms() {
        return toPrimitive(matchMap.values().toArray(new Integer[] {}));
    }
    
    /**
     * Get the length of recorded match.
     * @return number of recorded atom pairs
     */
    public int getMatchLength() {
        return matchMap.size();
    }
    
    private static int[] toPrimitive(Integer[] integerArray)
    {
        int[] result = new int[integerArray.length];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = integerArray[i].intValue();
        }
        return result;
    }

    /**
     * Checks whether this matcher should interfere with the search process.
     * @return true when no restriction is used, false otherwise
     */
    public boolean empty() {
        return this.matchMap.size() == 0;
    }
}
