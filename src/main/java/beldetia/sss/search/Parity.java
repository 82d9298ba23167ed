package beldetia.sss.search;

/**
 * Possible values for local and global parities.
 */
public enum Parity {
    /**
     * Odd atom parity.
     */
    ODD(0),
    /**
     * Even atom parity.
     */
    EVEN(1),
    /**
     * Wiggly atom parity.
     */
    WIGGLY(2),
    /**
     * Unspecified atom parity.
     */
    UNSPEC(3),
    /**
     * Not-odd atom parity.
     */
    NON_ODD(4), 
    /**
     * Not-even atom parity.
     */
    NON_EVEN(5), 
    /**
     * Non-existing parity
     */
    NONE(6);
    
    /**
     * Every code must be below SIZE, because codes index the SIZE×SIZE tables in ParityMatchTable.
     */
    public static final int SIZE = 7;
    
    private final int code;
    
    Parity(final int code) {
        this.code = code;
        // The assert only runs with assertions enabled. The explicit check always runs.
        assert (code < SIZE);
        if (code >= SIZE) {
            throw new IllegalArgumentException("code: " + code + " is not less than SIZE: " + SIZE);
        }
    }
    
    public int getCode() {
        return this.code;
    }
    
    /**
     * WIGGLY, UNSPEC and NONE do not depend on ligand numbering, which is also why getOpposite
     * returns them unchanged.
     */
    public boolean isLigandNumberingDependent() {
        return ((this == ODD) || (this == EVEN) ||
                (this == NON_ODD) || (this == NON_EVEN));
    }

    /**
     * Returns the opposite parity: <code>EVEN</code> in case of <code>ODD</code>, 
     * <code>NON_EVEN</code> in case of <code>NON_ODD</code>, and <code>this</code> otherwise.
     * 
     * @return the opposite parity
     */
    public Parity getOpposite() {
        switch (this) {
            case ODD: return EVEN;
            case EVEN: return ODD;
            case NON_ODD: return NON_EVEN;
            case NON_EVEN: return NON_ODD;
            default: return this;
        }
    }  
    
    /** 
     * Translates the local parity and the ligand information into a global parity. 
     * 
     * @param localParity a local parity integer
     * @param hasSuitableBonds true only if there are suitable bonds available for ligand numbering
     * @return the corresponding global parity
     * @throws IllegalArgumentException if the local parity is not a known value
     */
    static Parity fromParityInfo(final int localParity, final boolean hasSuitableBonds) {
        // Local code 0 means NONE without suitable bonds and UNSPEC with them. Local codes differ
        // from enum codes: local 1 gives ODD (code 0), 5 gives NON_EVEN, and 6 gives NON_ODD.
        if (!hasSuitableBonds && (localParity == 0)) {
            return NONE;
        } else {
            switch (localParity) {
                case 0: 
                case 4:
                    return UNSPEC;
                case 1:
                    return ODD;
                case 2:
                    return EVEN;
                case 3:
                    return WIGGLY;
                case 5:
                    return NON_EVEN;
                case 6:
                    return NON_ODD;
                default:
                    throw new IllegalArgumentException("Bad input: local parity-" + localParity + " hasSuitableBonds-" + hasSuitableBonds);
            }
        }
    }  
    
}
