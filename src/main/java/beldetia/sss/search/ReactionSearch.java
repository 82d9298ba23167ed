package beldetia.sss.search;

import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.Molecule;

/**
 * Searches reaction queries in reaction targets. Loaded by {@link SearchPortal} through
 * reflection. It takes its query and target from the <code>SEARCHER_ORIG_INPUT</code> layers;
 * the matching of reaction components is not available yet.
 */
public class ReactionSearch extends ExtendedSearcherBase {

    private Molecule query = null;
    private Molecule target = null;

    @Override
    public Molecule getQuery() {
        return query;
    }

    @Override
    public Molecule getTarget() {
        return target;
    }

    @Override
    public void setQueryMolStack(MolStack stack) {
        query = stack.getMol(MolStack.LayerName.SEARCHER_ORIG_INPUT);
    }

    @Override
    public void setTargetMolStack(MolStack stack) {
        target = stack.getMol(MolStack.LayerName.SEARCHER_ORIG_INPUT);
    }

    @Override
    public void addMatcher(MoleculeMatcher matcher) {
        // not implemented; ignored
    }

    @Override
    public SearchHit findFirstHit() throws SearchException {
        throw new UnsupportedOperationException("Reaction search: not available");
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        throw new UnsupportedOperationException("Reaction search: not available");
    }

    /**
     * Stops execution. Not necessary for this implementation.
     */
    @Override
    public void stop() {
    }
}
