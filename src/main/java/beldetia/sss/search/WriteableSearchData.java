package beldetia.sss.search;

/**
 * A search data object that allows data modification.
 */
public interface WriteableSearchData extends ReadOnlySearchData {

    void setAtomCount(int count);

    /**
     * i is an atom index.
     */
    void setAtno(int i, int atno);

    void setMassno(int i, int massno);

    void setBondCounts(int[] bondCounts);

}
