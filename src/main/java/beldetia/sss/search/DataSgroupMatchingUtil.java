package beldetia.sss.search;

import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;

public class DataSgroupMatchingUtil {

    /**
     * Every query data S-group needs some matching target one. Except in general mode, every
     * target one also needs some matching query one. A single target may serve several query
     * S-groups.
     */
    public static boolean isMatching(ArrayList<Integer> queryIndices, ArrayList<Integer> targetIndices,
            ArrayList<DataSgroup> queryDataSgroups, ArrayList<DataSgroup> targetDataSgroups, 
            DataSgroupMatchingChecker checker, boolean[] fieldNameMatched) {

        // if the indices are null, then the data sgroup sets are all we have:
        // the whole data sgroup set is matched with the other data sgroup set
        boolean isSetToSetMatching = (queryIndices == null || targetIndices == null);

        // In per-atom mode only the data S-groups listed for the two atoms are compared.
        int qd = isSetToSetMatching ? queryDataSgroups.size() : queryIndices.size();
        int td = isSetToSetMatching ? targetDataSgroups.size() : targetIndices.size();

        // Now: here any query datasgroup must find its match in target
        // store the target datasgroup ids those find match in query
        ArrayList targetUsed = new ArrayList();
        for (int q = 0; q < qd; q++) {

            // If any query datasgroup has no match for its field name on target side, it surely cannot match
            if (!isSetToSetMatching && !fieldNameMatched[queryIndices.get(q)]) {
                return false;
            }
            boolean foundTarget = false;
            for (int t = 0; t < td; t++) {
                boolean match = isSetToSetMatching
                        ? checker.isMatching(queryDataSgroups.get(q), targetDataSgroups.get(t))
                        : checker.isMatching(queryDataSgroups.get(queryIndices.get(q)), targetDataSgroups.get(targetIndices.get(t)));
                if (match) {
                    // found at least one datagroup in target set which matches
                    // store the index of the matching target datagroup
                    targetUsed.add(t);
                    foundTarget = true;
                    break;
                }
            }
            if (!foundTarget) {
                return false;
            }
        }
        // With no query entries, general mode accepts at once. Other modes then reject any target
        // entry, since it can find no query match.
        if (DataSgroupMatchingCheckerFactory.isMatchingGeneral(checker)) {
            return true;
        }
        // Now: there can be target datagroups

        for (int t = 0; t < td; t++) {
            if (!targetUsed.contains(t)) {
                // whe have a target datagroup, that has no matching query datagroup
                boolean foundQuery = false;
                for (int q = 0; q < qd; q++) {
                    boolean match = isSetToSetMatching
                            ? checker.isMatching(queryDataSgroups.get(q), targetDataSgroups.get(t))
                            : checker.isMatching(queryDataSgroups.get(queryIndices.get(q)), targetDataSgroups.get(targetIndices.get(t)));
                    if (match) {
                        // have at least one datagroup in query set which matches to target
                        // this target datagroup has a matching query datagroup, than fine
                        targetUsed.add(t);
                        foundQuery = true;
                        break;
                    }
                }
                if (!foundQuery) {
                    // twe found one target datagroup without a matching query datagroup
                    // reject this mapping
                    return false;
                }
            }
        }
        // if we are here, then all of the datagroups have matches in both sets, accept the mapping
        return true;
    }
}
