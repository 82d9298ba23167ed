package beldetia.sss.search;

/**
 * Data abstraction the(reordered) atom and bond data.
 * All data used to perform search in a more flexible format.
 * 
 *
 */
public class SearchData implements ReadOnlySearchData, WriteableSearchData {
    
    /**
     * Stores the atomnos of the atoms.
     */
    private short[] atnos;
    
    /**
     * Stores the mass numbers of atoms.
     */
    private LazyShortArray massnos;
    
    /**
     * Bond data representation optimized for search purpose.
     */
    private SearchBondData bondData;
    
    /* (non-Javadoc)
     * @see beldetia.sss.search.WriteableSearchData#setAtomCount(int)
     */
    @Override
    public void setAtomCount(int atomCount) {
        // Allocates fresh storage, which discards every value set before. This must be called
        // before any getter or setter.
        atnos = new short[atomCount];
        massnos = new LazyShortArray(atomCount);
    }

    /* (non-Javadoc)
     * @see beldetia.sss.search.ReadOnlySearchData#getAtomCount()
     */
    @Override
    public int getAtomCount() {
        return atnos.length;
    }

    /* (non-Javadoc)
     * @see beldetia.sss.search.WriteableSearchData#setAtno(int, int)
     */
    @Override
    public void setAtno(int idx, int atno) {
        assert idx < getAtomCount();
        // The bounds are checked only when assertions are enabled. Without them, out-of-range
        // values are silently truncated by the short cast. Short.MAX_VALUE and Short.MIN_VALUE
        // themselves are excluded.
        assert atno < Short.MAX_VALUE;
        assert atno > Short.MIN_VALUE;
        
        atnos[idx] = (short)atno;
    }

    /* (non-Javadoc)
     * @see beldetia.sss.search.ReadOnlySearchData#getAtno(int)
     */
    @Override
    public int getAtno(int idx) {
        assert idx < getAtomCount();
        return atnos[idx];
    }

    /* (non-Javadoc)
     * @see beldetia.sss.search.WriteableSearchData#setMassno(int, int)
     */
    @Override
    public void setMassno(int idx, int massno) {
        assert idx < getAtomCount();
        assert massno < Short.MAX_VALUE;
        // Same short range rule as setAtno.
        assert massno > Short.MIN_VALUE;
        
        massnos.setValue(idx, (short)massno);
    }

    /* (non-Javadoc)
     * @see beldetia.sss.search.ReadOnlySearchData#getMassno(int)
     */
    @Override
    public int getMassno(int idx) {
        assert idx < getAtomCount();
        return massnos.getValue(idx);
    }

    /* (non-Javadoc)
     * @see beldetia.sss.search.WriteableSearchData#setBondCounts(int[])
     */
    @Override
    public void setBondCounts(int[] bondCounts) {
        this.bondData = new SearchBondData(bondCounts);
    }
    
    

}
