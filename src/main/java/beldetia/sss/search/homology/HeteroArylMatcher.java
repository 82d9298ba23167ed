package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;

/**
 * Homology type 7. Single aromatic hetero rings: fused rings are not allowed and border atoms are
 * checked.
 */
class HeteroArylMatcher extends HomologyRingMatcher {

    HeteroArylMatcher(int hgIndex, HomologySGSearch searcher) {
        super(hgIndex, searcher);
        homologyType = 7;
        init();
    }

    @Override
    protected void init() {
        allowFusedRings = false;
        ligandOnOptional = false;
        // ligandOnOptional was just set to false, so multiOptional always ends up false.
        if (completeHG && ligandOnOptional) {
            multiOptional = true;
        } else {
            multiOptional = false;
        }
        // Fast search initializes lazily and allows ligands on optional atoms; complete search
        // initializes eagerly.
        if (!completeHG) {
            ligandOnOptional = true;
            lazyInit = true;
        } else {
            lazyInit = false;
        }


        checkBorderAtoms = true;
        checkRingProperties = false;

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

        if (!HomologyMatcher.isAcceptedHeteroAtomType(atomType)) {
            return false;
        }

        if (!super.isInitialAtom(atomType, tarIdx, atom)) {
            return false;
        }

        // Zero ring bonds means the start atom lies outside any ring.
        int tarRingCount = searcher.countRingBonds(tarIdx);
        // fast search: other non-ring start atoms must be possible ring atoms
        if (!completeHG && tarRingCount == 0) {
            if (atomType != 6 && atomType != 1) {
                if (!isPossibleRingAtom(tarIdx, atomType)) {
                    return false;
                }
            }
        }

        // complete search: a non-ring start atom must be carbon or hydrogen
        if (completeHG && tarRingCount == 0) {
            if (atomType != 6 && atomType != 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Named rules for hetero aryl rings.<br>
     * Aromatic hetero rings are accepted.
     *
     * @param qrRing Query ring
     */
    @Override
    public boolean isRingTypeOK(int qrRing) {

        if (!super.isRingTypeOK(qrRing)) {
            return false;
        }

        // Both search modes require an aromatic, hetero and heteroaromatic ring.
        return searcher.
                homologyRingClassifier.
                getAromatic(qrRing) &&
                searcher.
                homologyRingClassifier.
                getHetero(qrRing) &&
                searcher.
                homologyRingClassifier.
                getHeteroAromatic(qrRing);
    }

}
