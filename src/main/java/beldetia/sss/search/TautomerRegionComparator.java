package beldetia.sss.search;

public class TautomerRegionComparator extends DataSgroupComparator {

    TautomerRegionComparator(int searchType) {
        setPrefixes("BEC");
        setExactNameMatching(true);
        setChecker(DataSgroupMatchingCheckerFactory.
                getTautomerRegionChecker(searchType));
    }
}
