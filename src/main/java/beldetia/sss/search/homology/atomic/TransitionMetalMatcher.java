package beldetia.sss.search.homology.atomic;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * Matches any transition metal atom.
 */
public class TransitionMetalMatcher extends AtomicMatcher {

    /**
     * Creates a new matcher that matches transition metal atoms only.
     * @param hgIndex index of the homology atom
     */
    public TransitionMetalMatcher(int hgIndex, HomologySGSearch searcher) {
        super(hgIndex, searcher);
        homologyType = HomologyConstants.TRANSITION_METAL;
    }

    @Override
    public boolean isInitialAtom(int atomNumber, int index, MolAtom atom) {
        // ANY is accepted as a start atom but not by isAcceptedAtomType.
        return isAcceptedAtomType(atomNumber) || atomNumber == MolAtom.ANY;
    }

    /**
     * Checks atom number for a valid transition metal atom.
     * @param atomNumber atomic number to check
     * @return true if the atom can be the initial atom in the search.
     */
    public static final boolean isAcceptedAtomType(int atomNumber) {
        // Accepts transition metals only, without ANY.
        return PeriodicSystem.isTransitionMetal(atomNumber);
    }

}
