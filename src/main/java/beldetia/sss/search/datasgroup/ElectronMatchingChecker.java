/*
 * Accepts a pair only when both data strings contain 'e' at the same index and the text before it
 * is identical. Whatever follows the 'e' is not compared, so "2e1D" matches "2e5T".
 */
package beldetia.sss.search.datasgroup;

import beldetia.sss.search.DataSgroupMatchingChecker;
import beldetia.struc.sgroup.DataSgroup;

public class ElectronMatchingChecker implements DataSgroupMatchingChecker {

    @Override
    public boolean isMatching(DataSgroup queryDs, DataSgroup targetDs) {

        String queryDspData = queryDs.getData();
        String targetDspData = targetDs.getData();

        int queryPos = queryDspData.indexOf("e");
        int targetPos = targetDspData.indexOf("e");

        if (queryPos != targetPos) {
            return false;
        }
        // Equal positions of -1 mean neither string has an 'e', and such data never match.
        if (queryPos == -1) {
            return false;
        }

        return queryDspData.substring(0, queryPos).equals(targetDspData.substring(0, targetPos));
    }
}
