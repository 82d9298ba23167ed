/*
 * Sets up the inherited data Sgroup comparison with exact matching on the given prefix and a
 * checker chosen by the isotope matching mode.
 */
package beldetia.sss.search;

public class TautomerRegionComparator extends DataSgroupComparator {

    TautomerRegionComparator(int isotopeMatching) {
        setPrefixes("BEC");
        setExactNameMatching(true);
        setChecker(DataSgroupMatchingCheckerFactory.
                getTautomerRegionChecker(isotopeMatching));
    }
}
