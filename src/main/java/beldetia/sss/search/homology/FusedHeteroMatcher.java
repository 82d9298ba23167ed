package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;

/**
 * Homology type 9: hetero rings that are fused, with fused rings allowed.
 */
class FusedHeteroMatcher extends HomologyRingMatcher {

    FusedHeteroMatcher(int hgIndex, HomologySGSearch searcher) {
        super(hgIndex, searcher);
        homologyType = 9;
        init();
    }

    @Override
    protected void init() {
        ligandOnOptional = false;
        // ligandOnOptional was just set to false, so multiOptional always ends up false.
        if (completeHG && ligandOnOptional) {
            multiOptional = true;
        } else {
            multiOptional = false;
        }
        if (!completeHG) {
            ligandOnOptional = true;
            lazyInit = true;
        } else {
            lazyInit = false;
        }

        checkRingProperties = false;

        allowFusedRings = true;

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

        if (!isAcceptedHeteroAtomType(atomType)) {
            return false;
        }

        if (!super.isInitialAtom(atomType, tarIdx, atom)) {
            return false;
        }

        // Zero ring bonds means the start atom lies outside any ring.
        int tarRingCount = searcher.countRingBonds(tarIdx);

        // complete search: a non-ring start atom must be carbon or hydrogen
        if (completeHG && tarRingCount == 0) {
            if (atomType != 6 && atomType != 1) {
                return false;
            }
        }
        // fast search: other non-ring start atoms must be possible ring atoms
        if (!completeHG && tarRingCount == 0) {
            if (atomType != 6 && atomType != 1) {
                if (!isPossibleRingAtom(tarIdx, atomType)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Named rules for fused hetero rings.<br>
     * Fused hetero rings are accepted.
     *
     * @param qrRing Query ring
     */
    @Override
    public boolean isRingTypeOK(int qrRing) {

        if (!super.isRingTypeOK(qrRing)) {
            return false;
        }
        // Fast search accepts any ring passing the base rules; complete search also needs a fused
        // hetero ring.
        if (!completeHG) {
            return true;
        }
        return searcher.
                homologyRingClassifier.
                getHetero(qrRing) &&
                searcher.
                homologyRingClassifier.
                getFused(qrRing);
    }

}
