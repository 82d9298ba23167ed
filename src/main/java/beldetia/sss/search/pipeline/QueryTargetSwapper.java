package beldetia.sss.search.pipeline;

import beldetia.sss.search.PreMatchMatcher;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.Molecule;

/**
 * A decorator for forward search pipeline elements to be used in super-structure search mode.
 * Swaps the query and target MolStacks, so that in reality,
 * the scanner instance runs in its pipelined search mode on
 * the TARGET context.
 *
 * The assumption here is that certain components of the search pipeline
 * can be effectively used for superstructure search if:
 * <ul>
 *     <li>the incoming query and target molstacks are swapped, altering all query-related operations
 *          in the object into target-related operations</li>
 *     <li>swap back the outgoing matchingTarget and matchingQuery molecule references</li>
 * </ul>
 */
public class QueryTargetSwapper extends AbstractDelegatorSearchElement {
    public QueryTargetSwapper(BaseMolSearchPipelineElement delegate) {
        super(delegate);
    }

    @Override
    public void setQueryMolStack(MolStack queryMolStack) {
        // The delegate's query is the caller's target, so its query-side steps run on the target.
        delegate.setTargetMolStack(queryMolStack);
    }

    @Override
    public void setTargetMolStack(MolStack targetMolStack) {
        delegate.setQueryMolStack(targetMolStack);
    }

    @Override
    public Molecule getMatchingQuery() {
        // Swapped back, so callers get their own query and target.
        return delegate.getMatchingTarget();
    }

    @Override
    public Molecule getMatchingTarget() {
        return delegate.getMatchingQuery();
    }

    @Override
    public void setPreMatcher(PreMatchMatcher preMatchMatcher) {
        // Only an empty prematcher is accepted, and it is still forwarded. A null argument throws
        // NullPointerException here.
        if (!preMatchMatcher.empty()) {
            throw new IllegalArgumentException("Prematcher is not supported in superstructure search");
        }
        delegate.setPreMatcher(preMatchMatcher);
    }
}
