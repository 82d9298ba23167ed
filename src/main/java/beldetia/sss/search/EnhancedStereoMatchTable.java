package beldetia.sss.search;

/**
 * Tells which enhanced stereo group types of a query stereo centre and a target stereo centre are compatible,
 * for each stereo search type. The configurations themselves are compared by {@link ParityMatchTable};
 * an atom in no group ({@link EnhancedStereoGroup.Type#NONE}) is compatible with every type.
 * <p>
 * Specific search (0): an absolute query centre matches an absolute target centre or a mixture (AND);
 * an OR query centre matches any group; an AND query centre matches only a mixture.
 * Exact search (2): the types must be equal. Ignore (1), diastereomer (3) and enantiomer (4) search: every
 * type matches (the inversions are checked group by group).
 */
public class EnhancedStereoMatchTable {

    private static final int N = EnhancedStereoGroup.Type.values().length;

    private static final EnhancedStereoMatchTable SPECIFIC = new EnhancedStereoMatchTable(0);
    private static final EnhancedStereoMatchTable IGNORE = new EnhancedStereoMatchTable(1);
    private static final EnhancedStereoMatchTable EXACT = new EnhancedStereoMatchTable(2);
    private static final EnhancedStereoMatchTable DIASTEREOMER = new EnhancedStereoMatchTable(3);
    private static final EnhancedStereoMatchTable ENANTIOMER = new EnhancedStereoMatchTable(4);

    private final boolean[][] matrix = new boolean[N][N];

    private EnhancedStereoMatchTable(int stereoSearchType) {
        for (EnhancedStereoGroup.Type q : EnhancedStereoGroup.Type.values()) {
            for (EnhancedStereoGroup.Type t : EnhancedStereoGroup.Type.values()) {
                matrix[q.ordinal()][t.ordinal()] = compute(stereoSearchType, q, t);
            }
        }
    }

    private static boolean compute(int stereoSearchType, EnhancedStereoGroup.Type q, EnhancedStereoGroup.Type t) {
        if (q == EnhancedStereoGroup.Type.NONE || t == EnhancedStereoGroup.Type.NONE) {
            return true;
        }
        switch (stereoSearchType) {
            case 0:
                switch (q) {
                    case ABS:
                        return t == EnhancedStereoGroup.Type.ABS || t == EnhancedStereoGroup.Type.AND;
                    case AND:
                        return t == EnhancedStereoGroup.Type.AND;
                    default:
                        return true;
                }
            case 2:
                return q == t;
            default:
                return true;
        }
    }

    /**
     * Returns the table of a stereo search type.
     *
     * @param stereoSearchType 0 specific, 1 ignore, 2 exact, 3 diastereomer, 4 enantiomer
     * @return the table
     * @throws IllegalArgumentException for another value
     */
    public static EnhancedStereoMatchTable get(int stereoSearchType) {
        switch (stereoSearchType) {
            case 0:
                return SPECIFIC;
            case 1:
                return IGNORE;
            case 2:
                return EXACT;
            case 3:
                return DIASTEREOMER;
            case 4:
                return ENANTIOMER;
            default:
                throw new IllegalArgumentException("Illegal stereo search type: " + stereoSearchType);
        }
    }

    /**
     * Returns whether a query centre of the first group type can match a target centre of the second.
     *
     * @param queryType the group type of the query centre
     * @param targetType the group type of the target centre
     * @return true if they are compatible
     */
    public boolean isMatching(EnhancedStereoGroup.Type queryType, EnhancedStereoGroup.Type targetType) {
        return matrix[queryType.ordinal()][targetType.ordinal()];
    }
}
