package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;

/**
 * Homology type 1. A start atom must be an accepted carbonic type, outside rings, without aromatic
 * bonds, and pass the hydrogen check.
 */
class AlkylMatcher extends HomologyMatcher {

    AlkylMatcher(int hgIndex, HomologySGSearch searcher) {
        super(hgIndex, searcher);
        lazyInit = true;
        multiOptional = false;
        neighbouringCritical = false;
        ligandOnOptional = true;
        homologyType = 1;
    }

    /**
     * Checks whether the given target atom can start the match of this homology group.
     *
     * @param atomType  atom type of the investigated atom
     * @param tarIdx    index of the atom in the target molecule
     * @param atom      investigated MolAtom
     */
    @Override
    public boolean isInitialAtom(int atomType, int tarIdx, MolAtom atom) {
        if (!isAcceptedCarbonicAtomType(atomType)) {
            return false;
        }
        if (searcher.countRingBonds(tarIdx) > 0) {
            return false;
        }
        if (hasAromaticBond(tarIdx, false)) {
            return false;
        }
        if (!checkHydrogenAtom(tarIdx, false)) {
            return false;
        }

        // In query mode, a double or triple bond at the target start atom is accepted only if the
        // group itself has one of the same kind.
        if (queryHG) {
            // DOUBLE
            if (hasDoubleBond(tarIdx, true)) {
                if (!hasDoubleBond(hgIndex, false)) {
                    return false;
                }
            }
            // TRIPLE
            if (hasTripleBond(tarIdx, true)) {
                if (!hasTripleBond(hgIndex, false)) {
                    return false;
                }
            }
        }

        return super.isInitialAtom(atomType, tarIdx, atom);
    }
}
