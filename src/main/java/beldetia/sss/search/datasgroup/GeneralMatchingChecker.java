package beldetia.sss.search.datasgroup;

import beldetia.sss.search.DataSgroupMatchingChecker;
import beldetia.struc.sgroup.DataSgroup;

import java.util.regex.Pattern;

public class GeneralMatchingChecker implements DataSgroupMatchingChecker {

    /**
     * Matching DataSgroup interface that can be used if favor of generality is preferred.
     * Unlike ExactMatchingChecker, this method is able to match with the query operator: contains, like, between
     * and the numeric comparisons. Without a query operator the data are compared ignoring case.
     * @param ds1 Query DataSgroup
     * @param ds2 Target DataSgroup
     * @return If field names are different then nonacceptable, otherwise the result of applying the query operator
     * to the query and target data.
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
        final String operator2 = (queryOp2 == null || queryOp2.equals("")) ? "=" : queryOp2;

        // Only the query's operator selects the comparison.
        if (operator1 != null && !operator1.equalsIgnoreCase("=")) {
            // missing data do not match an operator
            if (data1 == null || data2 == null) {
                return false;
            }
            /**
             * SUBSTRING
             */
            if (operator1.equalsIgnoreCase("contains")) {
                // Case sensitive, unlike the default equality. The query data is searched for
                // inside the target data.
                return data2.contains(data1);
            }
            /**
             * MATCHING the LIKE PATTERN
             */
            else if (operator1.equalsIgnoreCase("like")) {
                // The whole target must match. "%" stands for any run of characters and "_" for
                // one character.
                return Pattern.matches(likeConversion(data1), data2);
            }
            /**
             * RANGE
             */
            else if (operator1.equalsIgnoreCase("between")) {
                // Bounds must be separated by exactly one whitespace character. "1  5" yields an
                // empty second token and never matches.
                String[] bounds = data1.trim().split("\\s");
                Double lower;
                Double upper;
                Double value;

                try {
                    lower = Double.parseDouble(bounds[0]);
                    upper = Double.parseDouble(bounds[1]);
                    value = Double.parseDouble(data2.trim());
                    // Both bounds are inclusive: "1 5" matches "1", "3" and "5". A lower bound
                    // above the upper bound never matches.
                    return lower <= value && upper >= value;
                }
                // missing or unparsable bounds or value do not match
                catch (Exception e) {
                    return false;
                }
            } else {
                /**
                 * NUMBER
                 */
                Double value1;
                Double value2;
                try {
                    // The target value is compared against the query value. For example, "<" with
                    // query "10" matches target "3".
                    value1 = Double.parseDouble(data1.trim());
                    value2 = Double.parseDouble(data2.trim());
                } // unparsable numbers do not match
                catch (Exception e) {
                    return false;
                }
                // LESS THAN
                if (operator1.equalsIgnoreCase("<")) {
                    return value2 < value1;
                }
                // LARGER THAN
                else if (operator1.equalsIgnoreCase(">")) {
                    return value2 > value1;
                }
                // LESS THAN OR EQUAL
                else if (operator1.equalsIgnoreCase("<=")) {
                    return value2 <= value1;
                }
                // LARGER THAN OR EQUAL
                else if (operator1.equalsIgnoreCase(">=")) {
                    return value2 >= value1;
                } else {
                    if (operator1.equalsIgnoreCase("<>")) {
                        // "Not equal" with a 1.0E-18 tolerance.
                        return Math.abs(value1 - value2) > 1.0E-18;
                    } else {
                        // Any other operator never matches.
                        return false;
                    }
                }
            }
        }
        /**
         * BY DEFAULT (If the "query operator" is not defined, then "equality sign" is used)
         */
        else {
            // Null matches only null; otherwise equality ignoring case.
            return data1 == null ? data2 == null : data1.equalsIgnoreCase(data2);
        }
    }

    /**
     * Escaping happens first, so the inserted "^", "$" and ".*" stay active. Example: "a%b_"
     * becomes "^a.*b.$".
     */
    private static String likeConversion(String str) {
        String result = escape(str);
        if (!result.startsWith("%")) {
            result = "^" + result;
        }
        if (!result.endsWith("%")) {
            result += "$";
        }
        result = result.replace("%", ".*");
        result = result.replace("_", ".");
        return result;
    }

    /**
     * The backslash comes first, so backslashes added for later characters are not escaped again.
     * "%" and "_" are absent, so they survive as wildcards.
     */
    private static final char[] escapedChars = {'\\', '(', ')', '[', ']', '{', '}', '^', '-', '$', '|', '?', '*', '+', '.'};

    private static String escape(String str) {
        for (int i = 0; i < escapedChars.length; i++) {
            str = escape0(str, escapedChars[i]);
        }
        return str;
    }

    /**
     * Prefixes every occurrence of esc with a backslash. The recursion goes one level deeper per
     * occurrence.
     */
    private static String escape0(String str, char esc) {
        int index = str.indexOf(esc);
        if (index >= 0) {
            return str.substring(0, index) + '\\' + esc + escape0(str.substring(index + 1), esc);
        }
        return str;
    }
}
