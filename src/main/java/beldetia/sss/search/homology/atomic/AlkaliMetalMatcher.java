package beldetia.sss.search.homology.atomic;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * Matches any alkali or alkaline earth atom.
 */
public class AlkaliMetalMatcher extends AtomicMatcher {

    /**
     * Creates a new matcher that matches alkali and alkaline earth atoms only.
     * @param hgIndex index of the homology atom
     */
    public AlkaliMetalMatcher(int hgIndex, HomologySGSearch searcher) {
        super(hgIndex, searcher);
        homologyType = HomologyConstants.ALKALI_METAL;
    }

    @Override
    public boolean isInitialAtom(int atomNumber, int index, MolAtom atom) {
        // ANY is accepted as a start atom but not by isAcceptedAtomType.
        return isAcceptedAtomType(atomNumber) ||
                atomNumber == MolAtom.ANY;
    }

    /**
     * Check atom number for a valid alkali or alkaline earth atom.
     * @param atomNumber atomic number to check
     * @return true if the atom can be the initial atom in the search.
     */
    public static final boolean isAcceptedAtomType(int atomNumber) {
        // Accepts alkali and alkaline earth metals only. ANY is handled by the caller.
        return PeriodicSystem.isAlkaliMetal(atomNumber) || PeriodicSystem.isAlkalineEarthMetal(atomNumber);
    }


}
