package beldetia.sss.search.searchmap;

import java.util.BitSet;

/**
 * Implementation of SearchMap using Java's standard BitSet instances.
 */
public class BitSetSearchMap extends AbstractSearchMap implements SearchMap {

    /**
     * One bitset per query atom. The stacks log every cleared cell so that popMap can set it
     * again.
     */
    private BitSet[] rows;
    private int[] stackRows;
    private int[] stackCols;
    private int stackSize;
    private int[] stackMarks;

    /**
     * @param queryAtomCount  the initial number of candidate lists to return
     * @param targetAtomCount the capacity of one candidate list
     */
    public BitSetSearchMap(int queryAtomCount, int targetAtomCount) {
        super(queryAtomCount, targetAtomCount);

        rows = new BitSet[queryAtomCount];
        for (int row = 0; row < queryAtomCount; row++) {
            rows[row] = new BitSet(targetAtomCount);
            // Every query and target pair starts as a possible match.
            rows[row].set(0, targetAtomCount);
        }
        initStacks();
    }

    private void initStacks() {
        // Only set cells are logged, and a cell is set again only by popMap, so live entries never
        // exceed query times target. Three slots per query atom are added on top.
        stackRows = new int[getQueryAtomCount() * getTargetAtomCount() + 3 * getQueryAtomCount()];
        stackCols = new int[getQueryAtomCount() * getTargetAtomCount() + 3 * getQueryAtomCount()];
        stackSize = 0;
        stackMarks = new int[getQueryAtomCount()];
    }

    /**
     * Set the current number of candidate lists and the number of elements in every candidate list.
     * Every candidate list will have all of its bits set.
     *
     * @param queryAtomCount  the number of candidate lists
     * @param targetAtomCount the number of elements in every candidate list
     */
    @Override
    public void update(int queryAtomCount, int targetAtomCount) {
        // Rows are only grown, never shrunk, so existing bitsets are reused.
        if (queryAtomCount > getQueryAtomCount()) {
            final BitSet[] newRows = new BitSet[queryAtomCount];
            System.arraycopy(rows, 0, newRows, 0, getQueryAtomCount());
            for (int row = getQueryAtomCount(); row < queryAtomCount; row++) {
                newRows[row] = new BitSet(getTargetAtomCount());
            }
            rows = newRows;
        }

        setQueryAtomCount(queryAtomCount);
        setTargetAtomCount(targetAtomCount);

        for (int row = 0; row < queryAtomCount; row++) {
            rows[row].set(0, targetAtomCount);
            // Clears bits left over from a larger earlier target count; length() is one past the
            // highest set bit.
            rows[row].clear(targetAtomCount, rows[row].length());
        }

        // The undo log and marks are discarded, so marks pushed before update cannot be popped
        // afterwards.
        initStacks();
    }

    /**
     * Clears all bits except the given column in this row.
     * The changes are pushed to the stack (as clear commands).
     *
     * @param row
     * @param col
     */
    @Override
    public void clearRowExcept(int row, int col) {
        boolean oldTrue = rows[row].get(col);
        // The kept column is cleared first so the loop skips it. It is then restored to its
        // previous value without logging.
        rows[row].clear(col);
        for (int i = rows[row].nextSetBit(0); i >= 0; i = rows[row].nextSetBit(i + 1)) {
            clearAndPush(row, i);
        }
        rows[row].set(col, oldTrue);
    }

    /**
     * Undo all changes backward until mark is reached
     */
    @Override
    public void popMap(int mark) {
        // Entries are undone newest first until the size that pushMap recorded for this mark is
        // reached.
        while (stackSize > stackMarks[mark]) {
            stackSize--;
            rows[stackRows[stackSize]].set(stackCols[stackSize]);
        }
    }

    @Override
    public void pushMap(int mark) {
        // The marks array has one slot per query atom, so mark must be below the query atom count.
        stackMarks[mark] = stackSize;
    }

    @Override
    public int getNextTrue(int row, int col) {
        return rows[row].nextSetBit(col);
    }

    @Override
    public final void clearMap(int row, int col) {
        // Clearing an already clear cell is not logged, so popMap never sets a cell that was clear
        // before.
        if (rows[row].get(col)) {
            clearAndPush(row, col);
        }
    }

    private final void clearAndPush(int row, int col) {
        stackRows[stackSize] = row;
        stackCols[stackSize++] = col;
        rows[row].clear(col);
    }

    @Override
    public final void clearMapWithoutStack(int row, int col) {
        // Not logged, so popMap does not undo it.
        rows[row].clear(col);
    }

    @Override
    public void clearColumnExcept(int row, int col) {
        for (int i = 0; i < row; i++) {
            clearMap(i, col);
        }
        for (int i = row + 1; i < getQueryAtomCount(); i++) {
            clearMap(i, col);
        }
    }

    /**
     * Already an O(1) method. So no precompute.
     *
     * @param i query atomindex
     * @param j target atomindex
     * @return if atom i in query may match atom j in target
     */
    @Override
    public final boolean getMap(int i, int j) {
        return rows[i].get(j);
    }

    @Override
    public void andRowNoLog(int row, BitSet mask) {
        rows[row].and(mask);
    }
}
