package beldetia.sss.search.pipeline;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.Molecule;
import beldetia.util.EmptyArrays;

import java.util.Hashtable;

/**
 * Catches all cases of an empty target and an empty query which
 * may be trivially handled, intercepting all subsequent calls
 * before reaching the scanner.
 *
 */
public class TrivialSearchCaseFilter extends AbstractDelegatorSearchElement {

    /**
     * A shared marker returned for trivial matches. It carries an empty atom mapping.
     */
    final static SearchHit SEARCH_HIT_INDICATOR = new SearchHit(EmptyArrays.INT);

    private boolean emptyQuery;
    private boolean emptyTarget;

    private Molecule queryMol;
    private Molecule targetMol;

    private SearchSettings settings;

    /**
     * Counts trivial answers since the last reset. In HITS mode only the first one is returned.
     */
    private int callCount = 0;

    public TrivialSearchCaseFilter(SearchSettings settings, BaseMolSearchPipelineElement delegate) {
        super(delegate);
        this.settings = settings;
    }

    @Override
    public void setQueryMolStack(MolStack queryMolStack) {
        // An empty query never reaches the delegate, which may still hold an earlier query.
        queryMol = queryMolStack.peekMol();
        emptyQuery = SearchUtil.isEmptyQuery(queryMol);
        if (!emptyQuery) {
            delegate.setQueryMolStack(queryMolStack);
        }
    }

    @Override
    public void setTargetMolStack(MolStack targetMolStack) {
        targetMol = targetMolStack.peekMol();
        emptyTarget = SearchUtil.isEmptyTarget(targetMol);
        if (!emptyTarget) {
            delegate.setTargetMolStack(targetMolStack);
        }
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        // Both molecules are checked before the empty shortcut is taken.
        SearchUtil.checkNotNullQuery(queryMol);
        SearchUtil.checkNotNullTarget(targetMol);
        // With either side empty the delegate is skipped, because it may not have received the
        // empty stack.
        if (emptyQuery || emptyTarget) {
            return trivialHit();
        }
        return delegate.findNextHit();
    }

    /**
     * Returns the single trivial result for an empty query and/or an empty
     * target, without reaching the scanner; in hits mode returns null on
     * later calls until reset.
     *
     * Query Target | Result
     * ------------------------
     *      empty empty | hit, except for search type 5
     *      empty other | hit, except for search types 4, 5, 6
     *      other empty | no hit
     *      other other | (go to scanner)
     *
     */
    private SearchHit trivialHit() {
        // MATCHING mode returns the trivial result on every call. In HITS mode the second call
        // ends the sequence.
        if (callCount > 0 && settings.searchHitMode != SearchSettings.SearchHitMode.MATCHING) {
            return null;
        }
        callCount++;
        // Query Target
        // 0     0
        if (emptyTarget && emptyQuery) {
            switch (settings.searchOptions.getSearchType()) {
                // Empty against empty gives no hit for DUPLICATE only.
                case SearchConstants.DUPLICATE:
                    return null;
                default:
                    return SEARCH_HIT_INDICATOR;
            }
        } else if (emptyQuery) {
            // 0     1
            switch (settings.searchOptions.getSearchType()) {
                case SearchConstants.FULL:
                case SearchConstants.DUPLICATE:
                    return null;
                case SearchConstants.SUPERSTRUCTURE:
                    return null;
                default:
                    return SEARCH_HIT_INDICATOR;
            }
        } else if (emptyTarget) {
            // 1     0
            return null;
        } else {
            throw new IllegalStateException("All cases should be handled at this point.");
        }
    }

    @Deprecated
    @Override
    public Hashtable<String, Boolean> getStereoMatchingDirections(int[] atomMap) {
        // Empty inputs give an empty table without asking the delegate.
        if (emptyQuery || emptyTarget) {
            return new Hashtable<String, Boolean>();
        } else {
            return super.getStereoMatchingDirections(atomMap);
        }
    }

    @Override
    public void reset() {
        callCount = 0;
        // The delegate is reset only when neither side is empty, matching the calls in which it
        // was actually used.
        if (!emptyQuery && !emptyTarget) {
            delegate.reset();
        }
    }
}
