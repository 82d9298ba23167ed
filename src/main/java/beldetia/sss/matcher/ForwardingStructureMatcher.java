package beldetia.sss.matcher;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

import com.beldetia.search.transformation.Transformer;

import java.util.Hashtable;

public abstract class ForwardingStructureMatcher implements StructureMatcher {
    public abstract StructureMatcher delegate();

    @Override
    public Molecule getMatchingQuery() {
        return delegate().getMatchingQuery();
    }

    @Override
    public Molecule getMatchingTarget() {
        return delegate().getMatchingTarget();
    }

    @Override
    public boolean isMatching() throws SearchException {
        return delegate().isMatching();
    }

    @Override
    public SearchHit findFirstHit() throws SearchException {
        return delegate().findFirstHit();
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        return delegate().findNextHit();
    }

    @Override
    public void stop() {
        delegate().stop();
    }

    @Override
    public void setTransformer(Transformer trans) {
        delegate().setTransformer(trans);
    }

    @Override
    public void setQuery(Molecule mol, int[] old2new) {
        delegate().setQuery(mol, old2new);
    }

    @Override
    public void setTarget(Molecule mol, int[] old2new) {
        delegate().setTarget(mol, old2new);
    }

    @Override
    public void clearMatch() {
        delegate().clearMatch();
    }

    @Override
    public void addMatch(int queryAtom, int targetAtom) {
        delegate().addMatch(queryAtom, targetAtom);
    }

    @Override
    public void setLicenseEnvironment(final String environment) {
        delegate().setLicenseEnvironment(environment);
    }

    @Override
    public void setOrigTargetMayBeMarkush(boolean value) {
        delegate().setOrigTargetMayBeMarkush(value);
    }

    @Override
    public void setKeepUndefRgroupOrder(boolean value) {
        delegate().setKeepUndefRgroupOrder(value);
    }

    @Override
    public Hashtable<String, Boolean> getStereoMatchingDirections(int[] atoms) {
        return delegate().getStereoMatchingDirections(atoms);
    }
}
