package beldetia.sss.search.datasgroup;

import beldetia.sss.search.DataSgroupMatchingChecker;
import beldetia.struc.sgroup.DataSgroup;

/**
 * Plain equality of field name, data and operator, all ignoring case; no operator is evaluated.
 */
public class ExactMatchingChecker implements DataSgroupMatchingChecker {

    /**
     * Matching DataSgroup interface for default 'fast' search.
     * @param ds1 Query DataSgroup
     * @param ds2 Target DataSgroup
     * @return Acceptable if field names, field data and query operators are identical (ignoring case)
     */
    @Override
    public boolean isMatching(DataSgroup ds1, DataSgroup ds2) {

        if (!ds1.getFieldName().equalsIgnoreCase(ds2.getFieldName())) {
            return false;
        }

        String data1 = ds1.getData();
        String data2 = ds2.getData();

        String queryOp1 = ds1.getQueryOp();
        String queryOp2 = ds2.getQueryOp();

        // default operator is equality
        final String operator1 = (queryOp1 == null || queryOp1.equals("")) ? "=" : queryOp1;
        // A null, an empty operator and "=" are treated as the same operator.
        final String operator2 = (queryOp2 == null || queryOp2.equals("")) ? "=" : queryOp2;
        // Null data matches only null data.
        return (data1 == null ? data2 == null : data2 != null && data1.equalsIgnoreCase(data2)) && operator1.equalsIgnoreCase(operator2);
    }

}
