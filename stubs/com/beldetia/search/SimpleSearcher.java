/* Working replacement for the toolkit's simple searcher interface (com.beldetia.search.SimpleSearcher), written from its callers in
   beldetia SSS (implemented by beldetia.sss.search.BaseMolSearch). */
package com.beldetia.search;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

/**
 * A searcher that is given a query and a target and returns hits one by one.
 */
public interface SimpleSearcher {

    /**
     * Sets the query.
     * @param molecule the query
     */
    void setQuery(Molecule molecule);

    /**
     * Sets the target.
     * @param molecule the target
     */
    void setTarget(Molecule molecule);

    /**
     * Sets the target with an exclusion list.
     * @param mol the target
     * @param exclude target atom indexes that may not be matched, or null
     */
    void setTarget(Molecule mol, int[] exclude);

    /**
     * Fixes a query atom to a target atom for the coming searches.
     * @param queryAtom the query atom index
     * @param targetAtom the target atom index
     */
    void addMatch(int queryAtom, int targetAtom);

    /**
     * Returns the next hit.
     * @return the hit, or null if there are no more
     * @throws SearchException if the search fails
     */
    SearchHit findNextHit() throws SearchException;
}
