package beldetia.sss.search.pipeline;

import beldetia.sss.search.PreMatchMatcher;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.Molecule;

import java.util.Hashtable;

/**
 * A base class that may be used to construct an abstract search pipeline element
 * that simply delegates all method calls to a decorated object.
 * 
 * WARNING: If this not an abstract, identityless class, like the scanner decorators,
 * (ScanOrderOptimizer, TimeoutHandler) but is meant to contain a state that is affected
 * by and changes on the state of the delegate, some methods (like the Molecule getter methods)
 * must be overridden or some strange results may occur.
 */
public abstract class AbstractDelegatorSearchElement implements BaseMolSearchPipelineElement {
    /**
     * Set once. Any method a subclass does not override forwards straight to this element, so the
     * subclass only sees the calls it overrides.
     */
    protected final BaseMolSearchPipelineElement delegate;

    protected AbstractDelegatorSearchElement(BaseMolSearchPipelineElement delegate) {
        this.delegate = delegate;
    }
    
    /**
     * Returns the delegate's molecule unchanged. A subclass that swaps or replaces the stacks must
     * override both getters, or callers get the delegate's view.
     */
    public Molecule getMatchingQuery() {
        return delegate.getMatchingQuery();
    }

    public Molecule getMatchingTarget() {
        return delegate.getMatchingTarget();
    }

    public void setQueryMolStack(MolStack queryMolStack) {
        delegate.setQueryMolStack(queryMolStack);
    }

    public void setTargetMolStack(MolStack targetMolStack) {
        delegate.setTargetMolStack(targetMolStack);
    }

    public SearchHit findNextHit() throws SearchException {
        return delegate.findNextHit();
    }

    @Deprecated
    public Hashtable<String,Boolean> getStereoMatchingDirections(int[] atomMap) {
        return delegate.getStereoMatchingDirections(atomMap);
    }

    /**
     * Only the delegate is reset. Subclasses with their own state override this and call super as
     * well.
     */
    public void reset() {
        delegate.reset();
    }

    public void setPreMatcher(PreMatchMatcher preMatchMatcher) {
        delegate.setPreMatcher(preMatchMatcher);
    }

    public void stop() {
        delegate.stop();
    }
}
