/*
 * Hands out shared checker instances by search-option mode: getChecker serves attached-data
 * matching and getTautomerRegionChecker serves isotope matching, and each throws
 * IllegalArgumentException on an unknown mode. Because each instance is a singleton, the
 * isMatching tests compare by reference and recognise only checkers obtained here.
 */
package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.datasgroup.ElectronAndDTMatchingChecker;
import beldetia.sss.search.datasgroup.ElectronMatchingChecker;
import beldetia.sss.search.datasgroup.ExactMatchingChecker;
import beldetia.sss.search.datasgroup.GeneralMatchingChecker;
import beldetia.sss.search.datasgroup.IgnoreMatchingChecker;

public class DataSgroupMatchingCheckerFactory {

    private static final DataSgroupMatchingChecker IGNORE = new IgnoreMatchingChecker();
    private static final DataSgroupMatchingChecker GENERAL = new GeneralMatchingChecker();
    private static final DataSgroupMatchingChecker EXACT = new ExactMatchingChecker();
    private static final DataSgroupMatchingChecker ELECTRON_ONLY = new ElectronMatchingChecker();
    private static final DataSgroupMatchingChecker ELECTRON_AND_DT = new ElectronAndDTMatchingChecker();

    public static boolean isMatchingIgnore(DataSgroupMatchingChecker checker) {
        return checker == IGNORE;
    }

    /**
     * DataSgroupMatchingUtil returns early for the general checker, requiring only that each query
     * data S-group finds a target match, not the reverse.
     */
    public static boolean isMatchingGeneral(DataSgroupMatchingChecker checker) {
        return checker == GENERAL;
    }

    public static boolean isMatchingExact(DataSgroupMatchingChecker checker) {
        return checker == EXACT;
    }

    public static DataSgroupMatchingChecker getChecker(int mode) {
        switch (mode) {
            case SearchConstants.ATTACHED_DATA_MATCH_IGNORE: return IGNORE;
            case SearchConstants.ATTACHED_DATA_MATCH_GENERAL: return GENERAL;
            case SearchConstants.ATTACHED_DATA_MATCH_EXACT: return EXACT;
            default:
                throw new IllegalArgumentException("Unknown attached data matching mode: " + mode);
        }
    }

    /**
     * The exact isotope mode returns the same EXACT instance used for exact attached-data
     * matching, so isMatchingExact is true for both.
     */
    public static DataSgroupMatchingChecker getTautomerRegionChecker(int mode) {
        switch (mode) {
            case SearchConstants.ISOTOPE_MATCHING_DEFAULT:
                return ELECTRON_AND_DT;
            case SearchConstants.ISOTOPE_MATCHING_EXACT:
                return EXACT;
            case SearchConstants.ISOTOPE_MATCHING_IGNORE:
                return ELECTRON_ONLY;
            default:
                throw new IllegalArgumentException("Unknown attached isotope matching mode: " + mode);
        }
    }

}
