/*
 * Holds a search hit only in its two-dimensional group form, one row per query position. A
 * one-dimensional single hit is turned into that form by SearchHitUtils when it is set, and turned
 * back on each getSingleHit call. Equality and hashing compare the full contents of the group
 * array. The deprecated two-array constructor first checks that both forms describe the same hit,
 * then keeps the group form.
 */
package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import com.google.common.base.Preconditions;

import java.util.Arrays;

/**
 * Represents a search hit in 2D or 1D way.
 * 
 */
public class SearchHit {

    /**
     * The constructors and setters never leave this null. The array is stored as given and
     * returned by getGroupHit, so later changes to it by a caller show through.
     */
    private int[][] groupHit;
    
    public SearchHit(int[] singleHit) {
        Preconditions.checkNotNull(singleHit);
        groupHit = SearchHitUtils.convertToGroupHit(singleHit);
    }

    public SearchHit(int[][] groupHit) {
        Preconditions.checkNotNull(groupHit);
        this.groupHit = groupHit;
    }
    
    /**
     * create a new search hit with a concerete value.
     * 
     * @param singleHit the single hit
     * @param groupHit the group hit
     * 
     * @deprecated use {@link #SearchHit(int[])} or {@link #SearchHit(int[][])} instead. Use {@link SearchHitUtils} for
     * performing conversions and checks.
     */
    @Deprecated
    public SearchHit(int[] singleHit, int[][] groupHit) {
        checkConsistency(singleHit, groupHit);
        // If both forms are given, checkConsistency has already shown they agree, so only the
        // group form is kept.
        this.groupHit = groupHit != null ? groupHit : SearchHitUtils.convertToGroupHit(singleHit);
    }

    /**
     * check if the single and group hit represent the same hit.
     * 
     */
    private void checkConsistency(int[] singleHit, int[][] groupHit) {
        if (singleHit == null || groupHit == null) {
            if (singleHit == null && groupHit == null) {
                throw new IllegalArgumentException("Both single and group hit is null");
            }
            return;
        }
        // Consistent means same length, and each row's first element equals the single entry, with
        // an empty row requiring HIT_R_EMPTY_MATCH. Example: single {3, 5} with group {{3, 7},
        // {5}} passes, while group {{4}, {5}} throws.
        boolean consistent = singleHit.length == groupHit.length;
        for (int i = 0; consistent && i < singleHit.length; ++i) {
            if (groupHit[i].length == 0) {
                if (singleHit[i] != SearchConstants.HIT_R_EMPTY_MATCH) {
                    consistent = false;
                    break;
                }
            } else if (groupHit[i][0] != singleHit[i]) {
                consistent = false;
                break;
            } 
        }

        if (!consistent) {
            throw new IllegalArgumentException("Inconsistent single and group hit");
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // deepHashCode pairs with the deepEquals used in equals, so equal hits get equal hashes.
        result = prime * result + Arrays.deepHashCode(groupHit);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes means an instance of a subclass is never equal to a plain
        // SearchHit.
        if (getClass() != obj.getClass())
            return false;
        SearchHit other = (SearchHit) obj;
        if (!Arrays.deepEquals(groupHit, other.groupHit))
            return false;
        return true;
    }

    /**
     * @deprecated Use {@link SearchHit#SearchHit} instead.
     */
    @Deprecated
    public void setSingleHit(int[] singleHit) {
        Preconditions.checkNotNull(singleHit);
        this.groupHit = SearchHitUtils.convertToGroupHit(singleHit);
    }

    /**
     * @deprecated Use {@link SearchHit#SearchHit} instead.
     */
    @Deprecated
    public void setGroupHit(int[][] groupHit) {
        Preconditions.checkNotNull(groupHit);
        this.groupHit = groupHit;
    }
    
    
    public int[] getSingleHit() {
        // Computed anew from groupHit on each call, not cached.
        return SearchHitUtils.convertToSingleHit(this.groupHit);
    }

    
    public int[][] getGroupHit() {
        return groupHit;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0; i < groupHit.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            int[] hit = groupHit[i];
            // A one-element row prints bare and any other row is bracketed. Example: {{2}, {4, 6}}
            // prints as "[s2, [s4, s6]]", where sN is getHitSymbol(N), and an empty row prints
            // "[]".
            if (hit.length == 1) {
                sb.append(SearchUtil.getHitSymbol(hit[0]));
            }
            else {
                sb.append(singleHitToString(hit));
            }
        }
        sb.append(']');
        return sb.toString();
      }

    private static String singleHitToString(int[] hit) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (int i = 0; i < hit.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(SearchUtil.getHitSymbol(hit[i]));
        }
        sb.append(']');
        return sb.toString();
    }

}
