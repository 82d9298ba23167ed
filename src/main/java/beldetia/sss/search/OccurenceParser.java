/*
 * Decides whether an occurrence count is allowed by a comma-separated list of ranges such as
 * "1,5-7,<2,>9". setOccurenceString splits the list into trimmed tokens, and test checks the count
 * against them, succeeding on the first token that matches. Tokens are parsed only when test runs,
 * so a malformed token raises its exception there rather than when the string is set.
 */
package beldetia.sss.search;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Parse occurence strings of Markush structures.
 */
public class OccurenceParser {
    private String  occurenceString = null;           
    private ArrayList<String> tokens = new ArrayList<String>();

    /**
     * Set occurence string.
     * @param occurenceString specification of the permissible ranges of occurence, 
     * for example: 1,5-7,<2,>9
     */
    public void setOccurenceString(String occurenceString)  throws IllegalArgumentException {
        // A null argument fails here with a NullPointerException. A string of only commas passes
        // this check but yields no tokens, so test then returns false for every count.
        if (occurenceString.length() == 0) {
            throw new IllegalArgumentException("Empty occurence string.");
        } else {
            this.occurenceString = occurenceString;
            // Clearing first makes a second call replace the earlier ranges instead of adding to
            // them.
            tokens.clear();
            StringTokenizer st = new StringTokenizer(this.occurenceString, ",");
            while (st.hasMoreTokens()) {
                tokens.add(st.nextToken().trim());
            }
        }        
    }

    private boolean matchesToken(String token, int occurence) throws IllegalArgumentException, NumberFormatException {
        int separatorPos;        
        // An inclusive range: "5-7" gives limits 5 and 7, so 5, 6 and 7 match. A token starting
        // with '-' has an empty lower part, so parseInt throws NumberFormatException.
        if ((separatorPos = token.indexOf('-')) != -1) {
            if (separatorPos == token.length() - 1) {
                throw new IllegalArgumentException("Upper bound not specified."); 
            }            
            String firstPart = token.substring(0, separatorPos);
            String secondPart = token.substring(separatorPos + 1);            
            int lowerLimit = Integer.parseInt(firstPart);
            int upperLimit = Integer.parseInt(secondPart);
            if ((lowerLimit <= occurence) && (occurence <= upperLimit)) {
                return true;
            } else {
                return false;
            }
        } else {            
    	    // A token of only spaces, as in "1, ,2", trims to "" and makes charAt throw
    	    // StringIndexOutOfBoundsException.
    	    char firstChar = token.charAt(0);
            if ((firstChar == '<') || (firstChar == '>')) {
        	if (token.length() == 1) {
                    throw new IllegalArgumentException("Bound not specified."); 
                }
                // The bounds are strict: "<2" matches 0 and 1, and ">9" matches 10 and above.
                int limit = Integer.parseInt(token.substring(1));
                if (((firstChar == '<') && (occurence < limit)) ||
                    ((firstChar == '>') && (occurence > limit))) {            
                    return true;
                } else {
                    return false;
                }
            } else {
                // single integer
                int val = Integer.parseInt(token);
                if (occurence == val) {
                    return true;
                } else {
                    return false;
                }
            }                
        }
    }

    /**
     * 
     * @param occurence number of occurrences
     * @return true if the parsed occurence string permits the specified number of occurrences
     */
    public boolean test(int occurence) {
        // Tokens are tried in order, so a bad token after a matching one is never parsed.
        for (int i = 0; i < tokens.size(); i++) {            
            String token = tokens.get(i);            
            if (matchesToken(token, occurence)) {            
                return true;
            }
        }
        return false;
    }

    public static void main(String[] args) {
        
        try {
            OccurenceParser t = new OccurenceParser();
            // For counts 0 to 20 this prints true for 0, 1, 3, 6, 7, 8, 19 and 20.
            String occStr = "3, 6-8 ,>18, <2";
            t.setOccurenceString(occStr);
            for (int i = 0 ; i < 21; i++) {
                System.out.println(i + " : " + t.test(i));
            }
        } catch (Exception ex) {            
            ex.printStackTrace();
        }        
    }
    
}
