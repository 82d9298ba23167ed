package beldetia.sss.search.rg;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

/**
 * Stateful: findNext returns successive hits in the target set by the latest setTarget call.
 */
public interface RgSearcher {

    /**
     * Sets new target to search in.
     *
     * @param mol target to search in
     */
    void setTarget(Molecule mol, int[] tcs) throws SearchException;

    /**
     * @return next search hit
     */
    SearchHit findNext() throws SearchException;
}
