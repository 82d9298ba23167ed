package beldetia.sss.search.searchmap;

import beldetia.sss.search.ReadOnlySearchMap;

import java.util.BitSet;

/**
 * An iterative search matrix using a stack to add new values.
 */
public interface SearchMap extends ReadOnlySearchMap {

    /**
     * Resizes the map and sets all of its values.
     */
    public void update(int queryAtomCount, int targetAtomCount);

    /**
     * max O(1)
     */
    public void clearMap(int row, int col);

    /**
     * Clears without logging, so the change survives popMap.
     */
    public void clearMapWithoutStack(int row, int col);

    /**
     * max O(1)
     */
    public void pushMap(int logPosition);

    /**
     * min O(1) <br>
     * max O(tSize*qSize)
     */
    public void popMap(int logPosition);

    /**
     * Clear all bits in a row except the given one and log the changes
     */
    public void clearRowExcept(int row, int col);

    /**
     * Clears the given column in every row except the given one and logs the changes.
     */
    public void clearColumnExcept(int row, int col);

    /**
     * does not log the cleared values
     * @param row the row
     * @param mask bitset where true bits are preserved in the row
     */
    public void andRowNoLog(int row, BitSet mask);

    public int getTargetAtomCount();

    public int getQueryAtomCount();

}
