package beldetia.sss.search.datasgroup;

import beldetia.sss.search.DataSgroupMatchingChecker;
import beldetia.struc.sgroup.DataSgroup;

/**
 * Accepts every pair, so data Sgroups place no constraint on the match.
 */
public class IgnoreMatchingChecker implements DataSgroupMatchingChecker {

    /**
     * Matching DataSgroup interface that can be used for ignoring DataSgroups.
     *
     * @param queryDs  Query DataSgroup
     * @param targetDs Target DataSgroup
     * @return acceptable in any cases.
     */
    @Override
    public boolean isMatching(DataSgroup queryDs, DataSgroup targetDs) {
        return true;
    }
}
