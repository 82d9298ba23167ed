package beldetia.sss.search.homology.atomic;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * Matches any actinide.
 */
public class ActinideMatcher extends AtomicMatcher {

    /**
     * Creates a new matcher that matches actinide atoms only.
     * @param hgIndex index of the homology atom
     */
    public ActinideMatcher(int hgIndex, HomologySGSearch searcher) {
        super(hgIndex, searcher);
        homologyType = HomologyConstants.ACTINIDE;
    }

    @Override
    public boolean isInitialAtom(int atomNumber, int index, MolAtom atom) {
        // The check for ANY here repeats the one inside isAcceptedAtomType.
        return isAcceptedAtomType(atomNumber) || atomNumber == MolAtom.ANY;
    }

    /**
     * Check atom number for a valid actinide atom or special atom.
     * @param atomNumber atomic number to check
     * @return true if the atom can be the initial atom in the search.
     */
    public static final boolean isAcceptedAtomType(int atomNumber) {
        // Accepts actinide metals, the ANY atom and the atom number for "M".
        return PeriodicSystem.isActinideMetal(atomNumber) || atomNumber == MolAtom.ANY ||
                atomNumber == MolAtom.numOf("M");
    }

}
