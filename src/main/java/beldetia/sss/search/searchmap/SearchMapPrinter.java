package beldetia.sss.search.searchmap;

/**
 * String builder system for a target*query matrix in backtracking search.
 */
class SearchMapPrinter {

    private SearchMap map;
    /**
     * Cells and indices are padded to 3 characters. Indices of 1000 or more widen their column and
     * break the alignment.
     */
    private int columnWidth = 3;

    /**
     * @param map the boolean matrix to print
     */
    public SearchMapPrinter(SearchMap map) {
        if (map == null) {
            throw new IllegalArgumentException("map can not be null");
        }
        this.map = map;
    }

    /**
     * Prints the header first, then one line per query atom, with T for a possible match and . for
     * a cleared cell.
     */
    public String getMapAsString() {
        String targetHeader = formatTargetHeader();
        String queryAtoms = formatQueryAtoms();
        return targetHeader + "\n" + queryAtoms;
    }

    private String formatQueryAtoms() {
        final StringBuilder mapStringBuilder = new StringBuilder();
        final StringBuilder atomIndexBuilder = new StringBuilder();
        for (int rowIndex = 0; rowIndex < map.getQueryAtomCount(); rowIndex++) {
            appendPadded(atomIndexBuilder, rowIndex, columnWidth);
            mapStringBuilder.append("  " + atomIndexBuilder + " [ ");
            // Becomes true as soon as any cell of the row is set; the row is tagged ZeroLine only
            // when no cell is set.
            boolean zeroLine = false;
            for (int columnIndex = 0; columnIndex < map.getTargetAtomCount(); columnIndex++) {
                final boolean isSet = map.getMap(rowIndex, columnIndex);
                // The builder still holds the padded row index, at least 3 characters long, so
                // index 0 exists and is overwritten with the cell mark.
                atomIndexBuilder.setCharAt(0, isSet ? 'T' : '.');
                zeroLine |= isSet;
                atomIndexBuilder.setLength(1);
                // Cells where the row index equals the column index are wrapped in parentheses.
                if (rowIndex == columnIndex) {
                    atomIndexBuilder.append(')');
                    atomIndexBuilder.insert(0, '(');
                }
                appendPadded(atomIndexBuilder, -1, columnWidth);
                mapStringBuilder.append(atomIndexBuilder + " ");
            }
            mapStringBuilder.append("] " + (zeroLine ? "" : "ZeroLine") + "\n");
        }
        mapStringBuilder.append("\n");
        return mapStringBuilder.toString();
    }

    private String formatTargetHeader() {
        final StringBuilder mapStringBuilder = new StringBuilder();

        final StringBuilder atomIndexBuilder = new StringBuilder();
        atomIndexBuilder.setLength(0);
        appendPadded(atomIndexBuilder, -1, columnWidth);
        mapStringBuilder.append("  " + atomIndexBuilder + " " + "Target atoms\n");
        mapStringBuilder.append("  " + atomIndexBuilder + " [ ");
        for (int columnIndex = 0; columnIndex < map.getTargetAtomCount(); columnIndex++) {
            appendPadded(atomIndexBuilder, columnIndex, columnWidth);
            mapStringBuilder.append(atomIndexBuilder + " ");
        }
        mapStringBuilder.append("]\n");
        mapStringBuilder.append("Query atoms\n");
        return mapStringBuilder.toString();
    }

    /**
     * Appends a string representation of an integer index to a string builder, padded to a specific width
     *
     * @param value         integer to write, or a negative number to only pad the current content
     * @param width         minimal width of the padded string
     * @param stringBuilder the builder to write into
     */
    private void appendPadded(StringBuilder stringBuilder, int value, int width) {
        // A negative value keeps the current content and only pads it, which is how cell marks are
        // padded.
        if (value >= 0) {
            stringBuilder.setLength(0);
            stringBuilder.append(value);
        }
        while (stringBuilder.length() < width) {
            stringBuilder.append(" ");
        }
    }
}
