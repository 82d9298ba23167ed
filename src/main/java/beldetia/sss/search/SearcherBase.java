package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.Molecule;

/**
 * Base class for structure searches.
 *
 */
public abstract class SearcherBase {

    /**
     * Options for the search. It is updated in case of {@link #setSearchOptions(beldetia.sss.search.SearchOptions)} calls, from the parameters of the argument.
     */
    final MolSearchOptions searchOptions = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);

    /**
     * Sets the query of the search.
     */
    abstract void setQueryMolStack(MolStack queryMolStack);

    /**
     * Sets the target of the search.
     */
    abstract void setTargetMolStack(MolStack targetMolStack);

    /**
     * Returns the query of this search
     * @return Returns the query molecule of this search
     */
    abstract Molecule getQuery();

    /**
     * Returns the target of this search
     * @return Returns the target molecule of this search
     */
    abstract Molecule getTarget();

    /**
     * Sets the search options. The given options are deep copied.
     *
     * @see SearchOptions#clonecopy
     */
    void setSearchOptions(SearchOptions sopt) throws SearchException {
        // Copies into the existing object rather than replacing it. References already returned by
        // getSearchOptions stay valid and see the new values.
        sopt.clonecopy(searchOptions);
    }

    /**
     * Returns a reference to the search options.
     * The searchOption is updated along {@link #setSearchOptions(beldetia.sss.search.SearchOptions)}
     */
    public final MolSearchOptions getSearchOptions() {
        // Returns the live object, not a copy, so a caller's changes affect this searcher.
        return searchOptions;
    }

    /**
     * @return Returns true if the query is contained by the target
     * @throws SearchException
     */
    public boolean isMatching() throws SearchException {
        // Runs a full first-hit search and discards the hit.
        return (findFirstHit() != null);
    }

    /**
     * Finds the first hit with the current query. Only one hit is produced.
     * To find all hits use method #findNextHit after the first match produced.
     * @return hit, null if there is no more hit
     * @throws SearchException
     */

    public abstract SearchHit findFirstHit() throws SearchException;

    /**
     * The next hit. Returns null if there is no more hit.
     * @return Returns the hit. Null is returned if there is no more hit.
     * @throws beldetia.sss.search.SearchException
     */
    public abstract SearchHit findNextHit() throws SearchException;

    abstract void addMatcher(MoleculeMatcher moleculeMatcher);
}
