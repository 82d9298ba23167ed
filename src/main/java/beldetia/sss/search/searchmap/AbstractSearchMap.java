package beldetia.sss.search.searchmap;

/**
 * Abstraction for handling the matrix used at the searching algorithm.
 */
public abstract class AbstractSearchMap implements SearchMap {

    /**
     * Rows are query atoms and columns are target atoms; subclasses keep their storage sized to
     * these counts.
     */
    private int queryAtomCount;
    private int targetAtomCount;

    /**
     * Creates an instance for the given target and query
     *
     * @param queryAtomCount  query atom count the initial number of candidate lists to return
     * @param targetAtomCount target atom count the capacity of one candidate list
     */
    public AbstractSearchMap(int queryAtomCount, int targetAtomCount) {
        this.queryAtomCount = queryAtomCount;
        this.targetAtomCount = targetAtomCount;
    }

    /**
     * The number of elements in every candidate set.
     * This is typically the number of atoms in the target graph.
     *
     * @return int number of elements
     */
    @Override
    public int getTargetAtomCount() {
        return targetAtomCount;
    }

    /**
     * The number of candidate sets in this instance.
     * This is typically the number of atoms in the query.
     *
     * @return int number of candidate sets.
     */
    @Override
    public int getQueryAtomCount() {
        return queryAtomCount;
    }

    /**
     * Renders the whole matrix, so the cost grows with query atoms times target atoms.
     */
    @Override
    public String toString() {
        return new SearchMapPrinter(this).getMapAsString();
    }

    /**
     * Only changes the recorded count. The subclass must resize its own storage to match, as
     * update does.
     */
    protected void setQueryAtomCount(int queryAtomCount) {
        this.queryAtomCount = queryAtomCount;
    }

    protected void setTargetAtomCount(int targetAtomCount) {
        this.targetAtomCount = targetAtomCount;
    }
}
