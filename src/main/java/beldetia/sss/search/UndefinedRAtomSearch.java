/*
 * Wraps a BaseMolSearch so that queries with undefined R-atoms can be searched. Before the first
 * search the query and its exclude list are rewritten by QueryModifier. Each raw hit of the inner
 * searcher is then extended to groups and placed in a HeavyMatchFirstSorter, and hits are handed
 * out one at a time from that sorter. Query and target arrive through MolStack layers. Every
 * setter that changes query, target or options sets firstSearch, so the next findNextHit rebuilds
 * the modified query and clears the sorter.
 */
package beldetia.sss.search;

import beldetia.enumeration.ExpansionUtil;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.ratom.HeavyMatchFirstSorter;
import beldetia.sss.search.ratom.QueryModifier;
import beldetia.struc.Molecule;
import beldetia.util.EmptyArrays;

/**
 * This class wraps a reference searcher in order to
 * handle queries with undefined R-atoms, extending the hits
 * to the whole group.
 */
public class UndefinedRAtomSearch extends ExtendedSearcherBase {

    private BaseMolSearch searcher;
    private QueryModifier queryModifier = new QueryModifier();
    private HeavyMatchFirstSorter sorter = new HeavyMatchFirstSorter();
    /**
     * True until the inner search has started for the current query, target and options;
     * findFirstHit and every setter set it back to true.
     */
    private boolean firstSearch = true;

    private Molecule query = null;
    private int[] queryExcludeList = null;

    private PreMatchMatcher preMatchMatcher;
    
    public UndefinedRAtomSearch() throws SearchException {
        searcher = new BaseMolSearch();
        updateHitOrdering();
        setSearchOptions(new MolSearchOptions(SearchConstants.SUBSTRUCTURE));
    }

    public void setKeepGroupOrder(boolean flag) {
        queryModifier.setKeepGroupOrder(flag);
    }

    private void updateHitOrdering() {
        // The sorter puts matching groups first only when that hit ordering is requested and the
        // undefined R-atom mode is not already UNDEF_R_MATCHING_GROUP.
        sorter.setOrdering(
                searchOptions.getHitOrdering() == SearchConstants.HIT_ORDERING_UNDEF_R_MATCHING_GROUP_FIRST
                        && searchOptions.getUndefinedRAtom() != SearchConstants.UNDEF_R_MATCHING_GROUP);
    }

    @Override
    public Molecule getTarget() {
        return searcher.getTarget();
    }

    @Override
    public Molecule getQuery() {
        // Returns the query as it was before modification, not the one handed to the inner
        // searcher.
        return queryModifier.getOrigQuery();
    }

    @Override
    public SearchHit findFirstHit() throws SearchException {
        firstSearch = true;
        return findNextHit();
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        if (firstSearch) {
            // On a fresh search the inner searcher receives the modified query and the modified
            // exclude list, and hits left in the sorter from an earlier search are dropped.
            searcher.setQuery(queryModifier.modify(query, queryExcludeList), queryModifier.modify(queryExcludeList));
            sorter.clear();
        } else {
            // Later calls first hand out hits already buffered in the sorter before asking the
            // inner searcher for more.
            if (sorter.peek() != null) {
                return new SearchHit(sorter.pop());
            }
        }
        SearchHit hit = firstSearch ? searcher.findFirstHit() : searcher.findNextHit();
        firstSearch = false;
        // One inner hit may expand to zero or more group hits, so the loop pulls inner hits until
        // the sorter holds one or the inner searcher returns null.
        while (hit != null) {
            queryModifier.extendHitToGroups(sorter, hit);
            if (sorter.peek() != null) {
                return new SearchHit(sorter.pop());
            }
            hit = searcher.findNextHit();
        }
        // The sorter is closed and then polled once more; a null result ends the search.
        sorter.close();
        return sorter.peek() != null ? new SearchHit(sorter.pop()) : null;
    }

    @Override
    public void stop() {
    }

    @Override
    public void setSearchOptions(SearchOptions options) throws SearchException {
        super.setSearchOptions(options);
        updateHitOrdering();
        // The inner options start as substructure, receive a copy of the outer options, and are
        // then forced to order-sensitive search.
        MolSearchOptions innerOptions = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
        searchOptions.clonecopyOptions(innerOptions);
        innerOptions.setOrderSensitiveSearch(true);
        // A new inner searcher is built from the previous one with these options, so a pre-match
        // registered through addMatcher is added to it again.
        searcher = new BaseMolSearch(searcher, innerOptions);
        if (preMatchMatcher != null) {
            searcher.addMatch(preMatchMatcher.getQueryAtoms(), preMatchMatcher.getTargetAtoms(),
                    preMatchMatcher.getMatchLength());
        }
        queryModifier.setSearchOptions(searchOptions,
                searchOptions.getSearchType() == SearchConstants.FULL);
        firstSearch = true;
    }

    @Override
    public void addMatcher(MoleculeMatcher matcher) {
        // Throws ClassCastException unless the matcher is a PreMatchMatcher; the matcher is
        // applied on the next setSearchOptions call.
        preMatchMatcher = (PreMatchMatcher) matcher;
    }

    @Override
    public void setQueryMolStack(MolStack stack) {
        query = stack.getMol(MolStack.LayerName.SEARCHER_ORIG_INPUT);
        // A missing exclude list is replaced by an empty array, so the query modifier and the
        // sorter never receive null.
        queryExcludeList = (int[]) stack.getJunk(MolStack.HauledLabel.EXCLUDE_LIST);
        if (queryExcludeList == null) {
            queryExcludeList = EmptyArrays.INT;
        }
        sorter.setQuery(query, queryExcludeList);
        firstSearch = true;
    }

    @Override
    public void setTargetMolStack(MolStack stack) {
        Molecule target = stack.getMol(MolStack.LayerName.SEARCHER_ORIG_INPUT);
        int[] excludeList = (int[]) stack.getJunk(MolStack.HauledLabel.EXCLUDE_LIST);
        // A target containing multicenter atoms is rejected before any state is changed.
        if (ExpansionUtil.containsMulticenter(target)) {
            throw new IllegalArgumentException(
                    "Query with undefined R-atom and target with multicenter is not allowed.");
        }
        this.searcher.setTarget(target, excludeList);
        queryModifier.setTarget(target, excludeList);
        sorter.setTarget(target);
        firstSearch = true;
    }
}
