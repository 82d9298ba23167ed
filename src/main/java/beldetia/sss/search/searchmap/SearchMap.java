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
    public void clearMap(int ai, int qi);

    public void clearMapWithoutStack(int ai, int qi);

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
    public void clearRowExcept(int ai, int qi);

    public void clearColumnExcept(int ai, int qi);

    /**
     * does not log the cleared values
     * @param ai row
     * @param mask bitset where true bits are preserved in row ai
     */
    public void andRowNoLog(int ai, BitSet mask);

    public int getTargetAtomCount();

    public int getQueryAtomCount();

}
