package beldetia.sss.matcher;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

import com.beldetia.search.transformation.Transformer;

import java.util.Hashtable;

public interface StructureMatcher {
    Molecule getMatchingQuery();

    Molecule getMatchingTarget();

    boolean isMatching() throws SearchException;

    SearchHit findFirstHit() throws SearchException;

    SearchHit findNextHit() throws SearchException;

    void stop();

    void setTransformer(Transformer trans);

    void setQuery(Molecule mol, int[] old2new);

    void setTarget(Molecule mol, int[] old2new);

    void clearMatch();

    void addMatch(int queryAtom, int targetAtom);

    void setLicenseEnvironment(final String environment);

    void setOrigTargetMayBeMarkush(boolean value);

    void setKeepUndefRgroupOrder(boolean value);

    Hashtable<String, Boolean> getStereoMatchingDirections(int[] atoms);
}
