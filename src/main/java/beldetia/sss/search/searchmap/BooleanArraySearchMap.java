package beldetia.sss.search.searchmap;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;

import java.util.Arrays;
import java.util.BitSet;

/**
 * An implementation of the search map using array of booleans as a hard copy.
 */
public class BooleanArraySearchMap extends AbstractSearchMap implements SearchMap {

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
        cells = new boolean[queryAtomCount * targetAtomCount];
        initStacks();
        Arrays.fill(cells, true);
    }

    /**
     * Already an O(1) method. So no precompute.
     *
     * @param ai query atomindex
     * @param qi target atomindex
     * @return if atom ai in query may match atom qi in target
     */
    @Override
    public boolean getMap(int ai, int qi) {
        return cells[ai * getTargetAtomCount() + qi];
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
        for (int i = clearedStack.size() - 1; i >= stackMarks[mark]; i--) {
            cells[clearedStack.removeLast()] = true;
        }
    }

    /**
     * Returns the index of the first set element in the matrix row starting from the given element if any.
     * If none exist a -1 is returned.
     *
     * @param targetAtom matrix row
     * @param i          first column to check
     * @return index of the next set element or -1
     */
    @Override
    public int getNextTrue(int targetAtom, int i) {
        for (int j = i; j < getTargetAtomCount(); j++) {
            if (getMap(targetAtom, j)) {
                return j;
            }
        }
        return -1;
    }

    @Override
    public void clearRowExcept(int ai, int qi) {
        for (int j = 0; j < qi; j++) {
            clearMap(ai, j);
        }
        for (int j = qi + 1; j < getTargetAtomCount(); j++) {
            clearMap(ai, j);
        }
    }

    @Override
    public void clearColumnExcept(int ai, int qi) {
        for (int i = 0; i < ai; i++) {
            clearMap(i, qi);
        }
        for (int i = ai + 1; i < getQueryAtomCount(); i++) {
            clearMap(i, qi);
        }
    }

    @Override
    public void andRowNoLog(int ai, BitSet mask) {
        int i = 0;
        while ((i = mask.nextClearBit(i)) < getTargetAtomCount()) {
            clearMapWithoutStack(ai, i);
            i++;
        }
    }
}
