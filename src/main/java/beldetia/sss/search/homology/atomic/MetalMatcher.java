package beldetia.sss.search.homology.atomic;

import beldetia.common.util.ArrayTools;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * Matches any metal atom.
 */
public class MetalMatcher extends AtomicMatcher {

    static private final String[] ACCEPTED_STRINGS = new String[] {"mh", "m", "ah", "qh"};

    /**
     * Creates a new metal matcher either on the query side or
     * on the target side.
     * @param hgIndex index of the homology atom
     */
    public MetalMatcher(int hgIndex, HomologySGSearch searcher) {
        super(hgIndex, searcher);
        homologyType = HomologyConstants.METAL;
    }

    @Override
    public boolean isInitialAtom(int atomNumber, int index, MolAtom atom) {
        return isAcceptedAtomType(atomNumber,atom);
    }
    public static final boolean isAcceptedAtomType(int atomNumber, MolAtom atom) {
        // A null atom skips the alias test, so only the atom number decides.
        String aliasStr = atom != null ? atom.getAliasstr() : null;

        // Aliases are compared in lower case, so "MH" and "mh" both match. They count only on
        // pseudo atoms.
        return PeriodicSystem.isMetal(atomNumber) ||
                atomNumber == MolAtom.ANY ||
                atomNumber == 132 ||
                (atomNumber == MolAtom.PSEUDO && aliasStr != null &&
                ArrayTools.contains(ACCEPTED_STRINGS, aliasStr.toLowerCase()));
    }


}
