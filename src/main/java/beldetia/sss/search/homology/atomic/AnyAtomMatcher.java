package beldetia.sss.search.homology.atomic;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;

/**
 * Matches any atom with homology definition.
 */
public class AnyAtomMatcher extends AtomicMatcher {

    /**
     * Creates a new any atom matcher either on the query side or
     * on the target side.
     * @param hgIndex index of the homology atom
     */
    public AnyAtomMatcher(int hgIndex, HomologySGSearch searcher) {
        super(hgIndex, searcher);
        homologyType = HomologyConstants.ANY_ATOM;
    }

    @Override
    public boolean isInitialAtom(int atomNumber, int index, MolAtom atom) {
        // The start atom is the same as the accepted type: any atom other than 1.
        return isAcceptedAtomType(atomNumber);
    }

    /**
     * For homology searching any atom can be used (except single hydrogen atoms).
     * @param atomNumber atomic number to check
     * @return true if the atom can be the initial atom in the search.
     */
    public static final boolean isAcceptedAtomType(int atomNumber) {
        // Only atomic number 1 is excluded, so ANY and special atom numbers pass.
        return atomNumber != 1;
    }

}
