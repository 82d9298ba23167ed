package beldetia.sss.search.searchmap;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;

import java.util.Arrays;
import java.util.BitSet;

/**
 * An implementation of the search map using array of booleans as a hard copy.
 */
public class BooleanArraySearchMap extends AbstractSearchMap implements SearchMap {

    /**
     * Cells are stored row-major: query atom row and target atom col sit at row * target count +
     * col. For example, with 5 target atoms, row 2 col 3 is cell 13.
     */
    private boolean[] cells;
    private IntVector clearedStack;
    private int[] stackMarks;

    /**
     * @param queryAtomCount  the initial count of candidate lists to manage
     * @param targetAtomCount the capacity of a candidate list
     */
    public BooleanArraySearchMap(int queryAtomCount, int targetAtomCount) {
        super(queryAtomCount, targetAtomCount);
        this.cells = new boolean[queryAtomCount * targetAtomCount];
        initStacks();
        Arrays.fill(cells, true);
    }

    private void initStacks() {
        clearedStack = new IntVector(cells.length + 3 * getQueryAtomCount());
        // Marks start at -1 until pushMap records a log size.
        stackMarks = ArrayTools.createArray(getQueryAtomCount(), -1);
    }

    /**
     * Set the new size of an element of this set then creates the array
     *
     * @param queryAtomCount  the number of candidate lists this instance could contain
     * @param targetAtomCount the number of elements in each candidate instance
     */
    @Override
    public void update(int queryAtomCount, int targetAtomCount) {
        setQueryAtomCount(queryAtomCount);
        setTargetAtomCount(targetAtomCount);
        // Unlike the bitset map, update always reallocates and refills every cell, and it drops
        // the undo log.
        cells = new boolean[queryAtomCount * targetAtomCount];
        initStacks();
        Arrays.fill(cells, true);
    }

    /**
     * Already an O(1) method. So no precompute.
     *
     * @param row query atomindex
     * @param col target atomindex
     * @return if query atom row may match target atom col
     */
    @Override
    public boolean getMap(int row, int col) {
        return cells[row * getTargetAtomCount() + col];
    }

    @Override
    public void clearMap(int row, int col) {
        final int index = row * getTargetAtomCount() + col;
        if (cells[index]) {
            cells[row * getTargetAtomCount() + col] = false;
            clearedStack.add(index);
        }
    }

    @Override
    public void clearMapWithoutStack(int row, int col) {
        cells[row * getTargetAtomCount() + col] = false;
    }

    @Override
    public void pushMap(int mark) {
        stackMarks[mark] = clearedStack.size();
    }

    @Override
    public void popMap(int mark) {
        // Removes log entries from the end down to the recorded size, setting each cell back to
        // true.
        for (int i = clearedStack.size() - 1; i >= stackMarks[mark]; i--) {
            cells[clearedStack.removeLast()] = true;
        }
    }

    /**
     * Returns the index of the first set element in the matrix row starting from the given element if any.
     * If none exist a -1 is returned.
     *
     * @param row        matrix row
     * @param i          first column to check
     * @return index of the next set element or -1
     */
    @Override
    public int getNextTrue(int row, int i) {
        // Linear scan of the row. Returns -1 when no later cell is set, like BitSet.nextSetBit.
        for (int j = i; j < getTargetAtomCount(); j++) {
            if (getMap(row, j)) {
                return j;
            }
        }
        return -1;
    }

    @Override
    public void clearRowExcept(int row, int col) {
        for (int j = 0; j < col; j++) {
            clearMap(row, j);
        }
        for (int j = col + 1; j < getTargetAtomCount(); j++) {
            clearMap(row, j);
        }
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

    @Override
    public void andRowNoLog(int row, BitSet mask) {
        int i = 0;
        // nextClearBit visits the columns the mask does not keep. Columns beyond the mask's length
        // count as clear and are cleared too.
        while ((i = mask.nextClearBit(i)) < getTargetAtomCount()) {
            // Not logged, so popMap cannot restore these cells.
            clearMapWithoutStack(row, i);
            i++;
        }
    }
}
