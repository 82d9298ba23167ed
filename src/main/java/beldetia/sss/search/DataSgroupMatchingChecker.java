/*
 * Decides whether one query data S-group matches one target data S-group; instances come from
 * DataSgroupMatchingCheckerFactory.
 */
package beldetia.sss.search;

import beldetia.struc.sgroup.DataSgroup;

public interface DataSgroupMatchingChecker {

    boolean isMatching(DataSgroup qSgroup, DataSgroup tSgroup);

}
