/*
 * Refines the electron check: once the parent accepts the pair, the query's D count and T count
 * must each be at most the target's. A target with more D or T entries therefore still matches.
 */
package beldetia.sss.search.datasgroup;

import beldetia.struc.sgroup.DataSgroup;

public class ElectronAndDTMatchingChecker extends ElectronMatchingChecker {

    @Override
    public boolean isMatching(DataSgroup queryDs, DataSgroup targetDs) {

        if (!super.isMatching(queryDs, targetDs)) {
            return false;
        }

        String queryDspData = queryDs.getData();
        String targetDspData = targetDs.getData();

        // Both limits must hold. For example, query "1e2D" against target "1e3D1T" gives 2 <= 3
        // and 0 <= 1, so the pair matches.
        return getDCount(queryDspData) <= getDCount(targetDspData) &&
               getTCount(queryDspData) <= getTCount(targetDspData);
    }

    // a missing D or T part counts as none
    private static int getDCount(String dspData) {

        // The digits between the first 'e' and the first 'D' form the count. For "1e2D3T" this
        // parses substring(2,3), which is "2".
        return dspData.indexOf("D") == -1 ? 0 : Integer.parseInt(
                dspData.substring(
                        dspData.indexOf("e") + 1,
                        dspData.indexOf("D")));
    }

    private static int getTCount(String dspData) {

        // The digits start after 'D' when it is present, and after 'e' otherwise. "1e2D3T" gives
        // substring(4,5), which is "3". "1e3T" gives substring(2,3), which is also "3".
        return dspData.indexOf("T") == -1 ? 0 : Integer.parseInt(
                dspData.substring(
                        Math.max(dspData.indexOf("e"), dspData.indexOf("D")) + 1,
                        dspData.indexOf("T")));
    }
}
