package beldetia.sss.search;

import beldetia.sss.search.searchmap.SearchMap;
import beldetia.struc.Molecule;

/**
 * The MoleculeMatcher interface sets the requirements for atom and bond matching and special hydrogen
 * handling.
 */
interface MoleculeMatcher {

    /**
     * Registers the target molecule.
     * 
     * @param target
     *            the target to use in matching queries
     */
    void setTarget(Molecule target);

    /**
     * Registers the query molecule.
     * 
     * @param query
     *            the query to use in matching targets
     */
    void setQuery(Molecule query);

    /**
     * Registers the parent structure identifier object.
     * 
     * @param ss
     *            the parent identifier
     */
    void setSearcher(StructureSearch ss);

    /**
     * Determines whether the current query-target pair is a match up to the given atom of the
     * query.
     * 
     * @param qi
     *            the index of the last query atom to compare
     * @param seed
     *            the search map already containing a partial atom map
     * @return <tt>true</tt> if the query matches the target up to the atom <tt>qi</tt>,
     *         <tt>false</tt> otherwise
     */
    boolean refine(int qi, SearchMap seed);

    /**
     * Determines the possible equivalences between all atoms of the target and the query.
     * 
     * @param result
     *            the search map storing the equivalences
     */
    void compareAllAtoms(SearchMap result);

    /**
     * Check if query atom is a special H.
     * @param qi query atom index
     * @return true, if it is a special H, otherwise false
     */
    boolean isSpecialQueryH(int qi);
    /**
     * Check if target atom is a special H.
     * @param ti target atom index
     * @return true, if it is a special H, otherwise false
     */
    boolean isSpecialTargetH(int ti);
}
