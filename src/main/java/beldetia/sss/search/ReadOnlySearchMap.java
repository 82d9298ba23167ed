package beldetia.sss.search;

/**
 * Read-only access to a boolean matrix addressed by row and column index.
 */
public interface ReadOnlySearchMap {
    /**
     * Returns the value of the column-th element of the row-th row.
     * 
     * @param row row index
     * @param column column index
     */
    boolean getMap(int row, int column);

    /**
     * Returns the next positive element.
     * 
     * @param row row index.
     * @param column column index.
     * @return the index of the next positive element of the specified row
     */
    int getNextTrue(int row, int column);
}
