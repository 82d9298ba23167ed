package beldetia.sss.search;

import beldetia.sss.SearchConstants;

import java.io.Serializable;
import java.security.InvalidParameterException;

/**
 * Stores a match count condition, given either as a range or as a relation
 * to a hit limit.
 */
public class MatchCountOptions implements SearchConstants, Serializable {
    /**
     * Computed only by the constructors; the limit, inclusiveness and relation setters leave it
     * unchanged.
     */
    boolean matchCountIncludesZero; //if the range of match count is given,
    //  then does it contain zero?
    
    int mode; 
    
    ////////the range based parameters
    /**
     * The low limit of the hit count range.
     */
    int matchCountLowLimit;

    
    /**
     * The high limit of the hit count range.
     */
    int matchCountHighLimit;
    
    boolean matchCountLowLimitInclusive;
    boolean matchCountHighLimitInclusive;

    
    ////////the relation-based parameters
    
    /**
     * The number of hits the relation compares with.
     */
    int matchCountHitLimit;

    /**
     * One of the following = < > <= >=
     */
    String matchCountRelation;

    /**
     * Separates the fields in toString.
     */
    static String optionSeparator = "_";

    /**
     * Range specification for the number of hits.
     * A high limit of Integer.MAX_VALUE is taken as infinite.
     * @param matchCountLowLimit the low limit
     * @param matchCountLowLimitInclusive whether the low limit is part of the range
     * @param matchCountHighLimit the high limit
     * @param matchCountHighLimitInclusive whether the high limit is part of the range
     */
    public MatchCountOptions(int matchCountLowLimit, boolean matchCountLowLimitInclusive, int matchCountHighLimit, boolean matchCountHighLimitInclusive) {
        mode = MATCH_COUNT_BETWEEN;

        this.matchCountLowLimit = matchCountLowLimit;
        this.matchCountHighLimit = matchCountHighLimit;
        this.matchCountLowLimitInclusive = matchCountLowLimitInclusive;
        this.matchCountHighLimitInclusive = matchCountHighLimitInclusive;
        
        // Exclusive limits are moved inward to inclusive ones before the zero test; a high limit
        // of Integer.MAX_VALUE stays as it is. Example: (0, false, 5, false) becomes 1..4 and
        // excludes zero, while (-1, false, 5, false) becomes 0..4 and includes it.
        int low = matchCountLowLimit;
        int high = matchCountHighLimit;
        
        if (!matchCountLowLimitInclusive) {
            low++;
        }
        if (!matchCountHighLimitInclusive) {
            if (high != Integer.MAX_VALUE) {
                high--;
            }
        }
        
        matchCountIncludesZero = low <= 0 && 0 <= high;
    }

    /**
     * Relation-based specification of the sought number of hits.
     * @param matchCountRelation one of = < > <= >=
     * @param matchCountHitLimit the number of hits to compare with
     */
    public MatchCountOptions(String matchCountRelation, int matchCountHitLimit) {
        super();
        mode = MATCH_COUNT_RELATION;
        
        this.matchCountRelation = matchCountRelation;
        this.matchCountHitLimit = matchCountHitLimit;
        
        // matchCountRelation must not be null. A relation other than the five listed leaves
        // matchCountIncludesZero false. Example: "<" with 3 includes zero, ">" with 0 does not.
        if (matchCountRelation.equals("=")) {
            matchCountIncludesZero = matchCountHitLimit == 0;
        } else if (matchCountRelation.equals("<")) {
            matchCountIncludesZero = 0 < matchCountHitLimit;
        } else if (matchCountRelation.equals(">")) {
            matchCountIncludesZero = matchCountHitLimit < 0;
        } else if (matchCountRelation.equals("<=")) {
            matchCountIncludesZero = 0 <= matchCountHitLimit;
        } else if (matchCountRelation.equals(">=")) {
            matchCountIncludesZero = matchCountHitLimit <= 0;
        }
    }
    
    
    public int getMatchCountHighLimit() {
        return matchCountHighLimit;
    }

    public void setMatchCountHighLimit(int matchCountHighLimit) {
        this.matchCountHighLimit = matchCountHighLimit;
    }

    public boolean isMatchCountHighLimitInclusive() {
        return matchCountHighLimitInclusive;
    }

    public void setMatchCountHighLimitInclusive(boolean matchCountHighLimitInclusive) {
        this.matchCountHighLimitInclusive = matchCountHighLimitInclusive;
    }

    public int getMatchCounthitLimit() {
        return matchCountHitLimit;
    }

    public void setMatchCounthitLimit(int matchCounthitLimit) {
        this.matchCountHitLimit = matchCounthitLimit;
    }

    public boolean isMatchCountIncludesZero() {
        return matchCountIncludesZero;
    }

    public void setMatchCountIncludesZero(boolean matchCountIncludesZero) {
        this.matchCountIncludesZero = matchCountIncludesZero;
    }

    public int getMatchCountLowLimit() {
        return matchCountLowLimit;
    }

    public void setMatchCountLowLimit(int matchCountLowLimit) {
        this.matchCountLowLimit = matchCountLowLimit;
    }

    public boolean isMatchCountLowLimitInclusive() {
        return matchCountLowLimitInclusive;
    }

    public void setMatchCountLowLimitInclusive(boolean matchCountLowLimitInclusive) {
        this.matchCountLowLimitInclusive = matchCountLowLimitInclusive;
    }

    public int getMode() {
        return mode;
    }

    public String getMatchCountRelation() {
        return matchCountRelation;
    }

    public void setMatchCountRelation(String matchCountRelation) {
        this.matchCountRelation = matchCountRelation;
    }

    public String toString() {
        switch(mode) {
            // Example output: "0_true_5_false" for a range, "<=_3" for a relation.
            case MATCH_COUNT_BETWEEN: return matchCountLowLimit+optionSeparator+matchCountLowLimitInclusive+optionSeparator+matchCountHighLimit+optionSeparator+matchCountHighLimitInclusive;
            case MATCH_COUNT_RELATION: return matchCountRelation+optionSeparator+matchCountHitLimit;
            default: throw new InvalidParameterException("Unknown match count mode!");
        }
    }
    
    
    
      
    
}
