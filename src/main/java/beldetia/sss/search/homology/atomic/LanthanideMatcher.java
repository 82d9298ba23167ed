package beldetia.sss.search.homology.atomic;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * Matches any lanthanide atom.
 */
public class LanthanideMatcher extends AtomicMatcher {

    /**
     * Creates a new matcher that matches lanthanide atoms only.
     *
     * @param hgIndex index of the homology atom
     */
    public LanthanideMatcher(int hgIndex, HomologySGSearch searcher) {
        super(hgIndex, searcher);
        homologyType = HomologyConstants.LANTHANIDE;
    }

    @Override
    public boolean isInitialAtom(int atomNumber, int index, MolAtom atom) {
        // ANY is accepted as a start atom but not by isAcceptedAtomType.
        return isAcceptedAtomType(atomNumber) || atomNumber == MolAtom.ANY;
    }

    /**
     * Check atom number for a valid lanthanide atom.
     *
     * @param atomNumber atomic number to check
     * @return true if the atom can be initial atom in a search.
     */
    public static final boolean isAcceptedAtomType(int atomNumber) {
        // Accepts lanthanide metals only, without ANY.
        return PeriodicSystem.isLanthanideMetal(atomNumber);
    }

}
