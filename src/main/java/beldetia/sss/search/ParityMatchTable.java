package beldetia.sss.search;

import beldetia.common.util.TernaryBoolean;

/**
 * <p>
 * Provides a matrix for every possible combination of atom/bond parities.
 * The rows corresponds to query parities and the columns corresponds to
 * target parities.
 *
 */
public class ParityMatchTable {
    /**
     * Returns the table that meets the specified stereo search type.
     *
     * @param searchType 0 for specific, 1 for ignore, 2 for exact, 3 for diastereomer, 4 for enantiomer stereo search
     * @return a table meeting the specified search type
     * @throws IllegalArgumentException if the given stereo type is not specific, ignore, exact, diastereomer or enantiomer search
     */
    public static ParityMatchTable get(int searchType) {
        // The numbers must agree with getBaseAAMatrix, getBaseASMatrix and getBaseSAMatrix.
        switch (searchType) {
            case 0: return TABLE_SPECIFIC;
            case 1: return TABLE_IGNORE;
            case 2: return TABLE_EXACT;
            case 3: return TABLE_DIASTEREOMER;
            case 4: return TABLE_ENANTIOMER;
            default: throw new IllegalArgumentException("Illegal stereo search type: " + searchType);
        }
    }       
    
    /**
     * Row/column order of the int sample matrices. createBooleanMatrix places sample position i at
     * DATA_RANGE[i].getCode().
     */
    private static final Parity[] DATA_RANGE =  {Parity.ODD, Parity.EVEN, Parity.WIGGLY, Parity.UNSPEC, Parity.NON_ODD, Parity.NON_EVEN, Parity.NONE};

    /**
     * Every query/target parity pair matches.
     */
    private static final int[][] ALL_ONES = new int[][] {{1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}};
    
    //query-Asym, target-Asym, predefined matrices
    private static final int[][] AA_SAMPLE_MATRIX_SPECIFIC = new int[][] {{1, 0, 0, 0, 0, 0, 1}, {0, 1, 0, 0, 0, 0, 1}, {1, 1, 1, 0, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {0, 1, 1, 1, 1, 1, 1}, {1, 0, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}};
    private static final int[][] AA_SAMPLE_MATRIX_IGNORE = ALL_ONES;
    /**
     * Each parity matches only itself. The NONE row and column match everything.
     */
    private static final int[][] AA_SAMPLE_MATRIX_EXACT = new int[][] {{1, 0, 0, 0, 0, 0, 1}, {0, 1, 0, 0, 0, 0, 1}, {0, 0, 1, 0, 0, 0, 1}, {0, 0, 0, 1, 0, 0, 1}, {0, 0, 0, 0, 1, 0, 1}, {0, 0, 0, 0, 0, 1, 1}, {1, 1, 1, 1, 1, 1, 1}};
    /**
     * ODD and EVEN match each other and the NON_ forms, but neither matches WIGGLY or UNSPEC.
     */
    private static final int[][] AA_SAMPLE_MATRIX_DIASTEREOMER = new int[][] {{1, 1, 0, 0, 1, 1, 1}, {1, 1, 0, 0, 1, 1, 1}, {1, 1, 1, 0, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}, {1, 1, 1, 1, 1, 1, 1}};
    /**
     * With the AS, SA and SS choices also shared, TABLE_ENANTIOMER holds the same matrices as
     * TABLE_SPECIFIC.
     */
    private static final int[][] AA_SAMPLE_MATRIX_ENANTIOMER = AA_SAMPLE_MATRIX_SPECIFIC;

    private static final int[][] SS_SAMPLE_MATRIX = ALL_ONES;

    //query-Asym, target-Sym, predefined matrices
    private static final int[][] AS_SAMPLE_MATRIX = new int[][]
        {{0, 0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 0, 0, 1}, {1, 1, 1, 1, 1, 1, 1}, {0, 0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 0, 0, 1}, {1, 1, 1, 1, 1, 1, 1}};
    /**
     * Outside ignore mode an asymmetric query meets a symmetric target only when the query is
     * UNSPEC or NONE, or the target is NONE.
     */
    private static final int[][] AS_SAMPLE_MATRIX_IGNORE = ALL_ONES;

    //query-Sym, target-Asym, predefined matrices
    private static final int[][] SA_SAMPLE_MATRIX = ALL_ONES;
    /**
     * Exact mode with a symmetric query: only target UNSPEC or NONE, or query NONE, match.
     */
    private static final int[][] SA_SAMPLE_MATRIX_EXACT = new int[][] {{0, 0, 0, 1, 0, 0, 1}, {0, 0, 0, 1, 0, 0, 1}, {0, 0, 0, 1, 0, 0, 1}, {0, 0, 0, 1, 0, 0, 1}, {0, 0, 0, 1, 0, 0, 1}, {0, 0, 0, 1, 0, 0, 1}, {1, 1, 1, 1, 1, 1, 1}};

    /**
     * These must stay below the sample matrices. Static fields initialise in textual order, and
     * the constructor would otherwise read nulls.
     */
    public static final ParityMatchTable TABLE_SPECIFIC = new ParityMatchTable(0);
    public static final ParityMatchTable TABLE_IGNORE = new ParityMatchTable(1);
    public static final ParityMatchTable TABLE_EXACT = new ParityMatchTable(2);
    public static final ParityMatchTable TABLE_DIASTEREOMER = new ParityMatchTable(3);
    public static final ParityMatchTable TABLE_ENANTIOMER = new ParityMatchTable(4);
    
    private final boolean[][] aaMatrix;
    private final boolean[][] ssMatrix;
    private final boolean[][] asMatrix;
    private final boolean[][] saMatrix;        
    
    /**
     * Only getBaseAAMatrix rejects types outside 0–4. The other selectors fall back to their
     * default matrix.
     */
    private ParityMatchTable(final int searchType) {
        this.aaMatrix = createBooleanMatrix(getBaseAAMatrix(searchType));
        this.asMatrix = createBooleanMatrix(getBaseASMatrix(searchType));
        this.saMatrix = createBooleanMatrix(getBaseSAMatrix(searchType));
        this.ssMatrix = createBooleanMatrix(getBaseSSMatrix(searchType));
    }
    
    private static boolean[][] createBooleanMatrix(final int[][] sample) {
        // Indexed [query code][target code].
        final boolean[][] result = new boolean[Parity.SIZE][Parity.SIZE];

        for (int i = 0; i < DATA_RANGE.length; i++) {
            final int qIdx = DATA_RANGE[i].getCode();
            for (int j = 0; j < DATA_RANGE.length; j++) {
                final int tIdx = DATA_RANGE[j].getCode();
                result[qIdx][tIdx] = (sample[i][j] == 1);
            }
        }

        return result;
    }
    
    private static int[][] getBaseAAMatrix(final int searchType) throws IllegalArgumentException {
        switch (searchType) {
            case 0: return AA_SAMPLE_MATRIX_SPECIFIC;
            case 1: return AA_SAMPLE_MATRIX_IGNORE;
            case 2: return AA_SAMPLE_MATRIX_EXACT;
            case 3: return AA_SAMPLE_MATRIX_DIASTEREOMER;
            case 4: return AA_SAMPLE_MATRIX_ENANTIOMER;
            default: throw new IllegalArgumentException("Illegal search type: " + searchType);
        }
    }
    
    private static int[][] getBaseASMatrix(final int searchType) {
        switch (searchType) {
            case 1: return AS_SAMPLE_MATRIX_IGNORE;
            default: return AS_SAMPLE_MATRIX;
        }
    }
    
    private static int[][] getBaseSAMatrix(final int searchType) {
        switch (searchType) {
            case 2: return SA_SAMPLE_MATRIX_EXACT;
            default: return SA_SAMPLE_MATRIX;
        }
    }
    
    private static int[][] getBaseSSMatrix(final int searchType) {
        return SS_SAMPLE_MATRIX;
    }

    /**
     * Only ASYMMETRIC and SYMMETRIC query structures select a matrix. Any other constant yields
     * null.
     */
    private boolean[][] selectMatrix(final LigandStructure qGlobal, final LigandStructure tGlobal) {
        switch (qGlobal) {
            case ASYMMETRIC: return (tGlobal == LigandStructure.ASYMMETRIC ? aaMatrix : asMatrix);
            case SYMMETRIC: return (tGlobal == LigandStructure.ASYMMETRIC ? saMatrix : ssMatrix);
        }
        assert false;
        return null;
    }
    
    /** 
     * Returns true if the local parities <code>qLocal</code>, <code>tLocal</code> 
     * can be considered equivalent in this table.
     * 
     * @param qLocal Query parity
     * @param tLocal Target parity
     * @return true if they are considered equivalent in this table
     */
    public boolean getLocalMatching(final Parity qLocal, final Parity tLocal) {
        // Local matching uses only the asymmetric–asymmetric matrix.
        return aaMatrix[qLocal.getCode()][tLocal.getCode()];
    }
    
    /**
     * The symmetric case is always true, so this yields TRUE or UNKNOWN, never FALSE.
     */
    public TernaryBoolean getComprehensiveMatching(final Parity qLocal, final Parity tLocal) {
        final boolean ifAsymmetric = getComprehensiveMatching(qLocal, tLocal, LigandStructure.ASYMMETRIC);
        final boolean ifSymmetric = getComprehensiveMatching(qLocal, tLocal, LigandStructure.SYMMETRIC);
        return ((ifAsymmetric && ifSymmetric) ? TernaryBoolean.TRUE : 
                ((!ifAsymmetric && !ifSymmetric) ? TernaryBoolean.FALSE : TernaryBoolean.UNKNOWN));
    }
    
    public boolean getComprehensiveMatching(final Parity qLocal, final Parity tLocal, 
            final LigandStructure tGlobal) {
        // A symmetric target accepts any parity pair.
        return ((tGlobal == LigandStructure.ASYMMETRIC) ? this.getLocalMatching(qLocal, tLocal) : true);
    }
    
    /**
     * The target structure is unknown, so both are tried. TRUE if both match, FALSE if neither,
     * UNKNOWN otherwise.
     */
    public TernaryBoolean getGlobalMatching(final Parity qLocal, final LigandStructure qGlobal,
            final Parity tLocal) {
        final boolean ifAsymmetric = getGlobalMatching(qLocal, qGlobal, tLocal, LigandStructure.ASYMMETRIC);
        final boolean ifSymmetric = getGlobalMatching(qLocal, qGlobal, tLocal, LigandStructure.SYMMETRIC);
        return ((ifAsymmetric && ifSymmetric) ? TernaryBoolean.TRUE : 
            ((!ifAsymmetric && !ifSymmetric) ? TernaryBoolean.FALSE : TernaryBoolean.UNKNOWN));
    }    
      
    /**
     * As above, but with the query structure unknown.
     */
    public TernaryBoolean getGlobalMatching(final Parity qLocal, final Parity tLocal,
            final LigandStructure tGlobal) {
        final boolean ifAsymmetric = getGlobalMatching(qLocal, LigandStructure.ASYMMETRIC, tLocal, tGlobal);
        final boolean ifSymmetric = getGlobalMatching(qLocal, LigandStructure.SYMMETRIC, tLocal, tGlobal);
        return ((ifAsymmetric && ifSymmetric) ? TernaryBoolean.TRUE : 
            ((!ifAsymmetric && !ifSymmetric) ? TernaryBoolean.FALSE : TernaryBoolean.UNKNOWN));
    }
    
    /**
     * Both structures unknown. TRUE only when all four combinations match and FALSE only when none
     * do.
     */
    public TernaryBoolean getGlobalMatching(final Parity qLocal, final Parity tLocal) {
        final TernaryBoolean ifAsymmetric = getGlobalMatching(qLocal, LigandStructure.ASYMMETRIC, tLocal);
        final TernaryBoolean ifSymmetric = getGlobalMatching(qLocal, LigandStructure.SYMMETRIC, tLocal);
        return (((ifAsymmetric == TernaryBoolean.TRUE) && (ifSymmetric == TernaryBoolean.TRUE)) ? TernaryBoolean.TRUE : 
            (((ifAsymmetric == TernaryBoolean.FALSE) && (ifSymmetric == TernaryBoolean.FALSE)) ? TernaryBoolean.FALSE : TernaryBoolean.UNKNOWN));
    }
        
    public boolean getGlobalMatching(final Parity qLocal, final LigandStructure qGlobal,
            final Parity tLocal, final LigandStructure tGlobal) {
        return selectMatrix(qGlobal, tGlobal)[qLocal.getCode()][tLocal.getCode()];
    }
    
    /**
     * Return true if there is at least one local parity match between a parity in <code>qLocals</code> and
     * another in <code>tLocals</code>.
     */
    public boolean canMatchLocal(final Parity[] qLocals, final Parity[] tLocals) {
        // Empty arrays on either side give false.
        for (int i = 0; i < qLocals.length; i++) {
            for (int j = 0; j < tLocals.length; j++) {
                if (getLocalMatching(qLocals[i], tLocals[j])) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Returns true if there is at least one comprehensive parity match between the parities in
     * <code>qLocals</code> and <code>tLocals</code> in their own ligand structure (global parity)
     */
    public boolean canMatchComprehensive(final Parity[] qLocals, final Parity[] tLocals) {
        return (canMatchComprehensive(qLocals, tLocals, LigandStructure.SYMMETRIC) ||
                canMatchComprehensive(qLocals, tLocals, LigandStructure.ASYMMETRIC));
    }
    
    /**
     * Returns true if there is at least one comprehensive parity match between the parities in
     * <code>qLocals</code> and <code>tLocals</code> in the <code>tGlobal</code> target ligand structure.
     */
    public boolean canMatchComprehensive(final Parity[] qLocals, final Parity[] tLocals, 
            final LigandStructure tGlobal)  {
        // in effect this method tests if a parity in <code>qLocals</code> is able to match with 
        // any parity in <code>tLocals</code>
        for (int i = 0; i < qLocals.length; i++) {
            for (int j = 0; j < tLocals.length; j++) {
                if (getComprehensiveMatching(qLocals[i], tLocals[j], tGlobal)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Returns true if there is at least one global match between the query and target parities.
     * Note: this does not mean, however, that all query and target parities have the same structure.
     */
    public boolean canMatchGlobal(final Parity[] qLocals, final LigandStructure qGlobal, 
            final Parity[] tLocals) {
        return (canMatchGlobal(qLocals, qGlobal, tLocals, LigandStructure.SYMMETRIC) ||
                canMatchGlobal(qLocals, qGlobal, tLocals, LigandStructure.ASYMMETRIC));
    }
    
    /**
     * Returns true if there is at least one global match between the query and target parities.
     * Note: this does not mean, however, that all query and target parities have the same structure.
     */
    public boolean canMatchGlobal(final Parity[] qLocals, final Parity[] tLocals, 
            final LigandStructure tGlobal) {
        return (canMatchGlobal(qLocals, LigandStructure.SYMMETRIC, tLocals, tGlobal) ||
                canMatchGlobal(qLocals, LigandStructure.ASYMMETRIC, tLocals, tGlobal));
    }

    /** 
     * Returns true if there is at least one global match between the query and target parity (of possible query
     * and target ligand structures).
     */
    public boolean canMatchGlobal(final Parity[] qLocals, final Parity[] tLocals) {
        return (canMatchGlobal(qLocals, LigandStructure.SYMMETRIC, tLocals, LigandStructure.SYMMETRIC) ||
                canMatchGlobal(qLocals, LigandStructure.ASYMMETRIC, tLocals, LigandStructure.SYMMETRIC) ||
                canMatchGlobal(qLocals, LigandStructure.SYMMETRIC, tLocals, LigandStructure.ASYMMETRIC) ||
                canMatchGlobal(qLocals, LigandStructure.ASYMMETRIC, tLocals, LigandStructure.ASYMMETRIC));
    }
    
    /**
     * Returns true if there is at least one global match between the query and target parities.
     * Note: this does not mean, however, that all query and target parities have the same structure.
     */
    public boolean canMatchGlobal(final Parity[] qLocals, final LigandStructure qGlobal, final Parity[] tLocals,
            final LigandStructure tGlobal) {
        // Stops at the first matching pair. An empty array on either side gives false.
        for (int i = 0; i < qLocals.length; i++) {
            for (int j = 0; j < tLocals.length; j++) {
                if (getGlobalMatching(qLocals[i], qGlobal, tLocals[j], tGlobal)) {
                    return true;
                }
            }
        }
        
        return false;
    }
}
