package beldetia.sss.search;

/**
 * Data abstraction of the bond data.
 *
 */
class SearchBondData {

    /**
     * @param bondCounts bond counts of the atoms
     */
    public SearchBondData(int[] bondCounts) {
        
    }
    
    
}
