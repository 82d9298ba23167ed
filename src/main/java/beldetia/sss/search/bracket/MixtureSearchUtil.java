/*
 * Holds one static test that decides whether a query Sgroup can pair with a target Sgroup.
 */
package beldetia.sss.search.bracket;

import beldetia.struc.Sgroup;

/**
 * Utility methods for mixture search.
 */
public class MixtureSearchUtil {

    /**
     * The Sgroup types must be equal. A query molecule index of -1 accepts any target; otherwise
     * the target index must not be -1.
     */
    public static boolean areMatching(Sgroup query, Sgroup target, int queryMoleculeIndexOfSgroup, int targetMoleculeIndexOfSgroup) {
        return query.getType() == target.getType()
            & (queryMoleculeIndexOfSgroup == -1 || targetMoleculeIndexOfSgroup != -1);
    }
}
