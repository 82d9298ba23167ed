package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;

/**
 * Homology type 2. Carbon rings are required, aromatic ones only in complete search, and border
 * atoms are checked.
 */
class ArylMatcher extends HomologyRingMatcher {

    ArylMatcher(int hgIndex, HomologySGSearch searcher) {
        super(hgIndex, searcher);
        homologyType = 2;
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
        // The atom type is rejected before the ring checks in super run.
        if (!HomologyMatcher.isAcceptedCarbonicAtomType(atomType)) {
            return false;
        }

        if (!super.isInitialAtom(atomType, tarIdx, atom)) {
            return false;
        }
        return true;
    }

    /**
     * Named rules for Aryl groups.<br>
     * Carbon rings are accepted; in complete search they must also be aromatic.
     *
     * @param qrRing Query ring
     */
    @Override
    protected boolean isRingTypeOK(int qrRing) {
        if (!super.isRingTypeOK(qrRing)) {
            return false;
        }
        boolean ok;
        // Fast search skips the aromatic requirement, so it accepts more rings than complete
        // search.
        if (completeHG) {
            ok = searcher.
                    homologyRingClassifier.
                    getAromatic(qrRing) &&
                    searcher.
                    homologyRingClassifier.
                    getCarboHydro(qrRing);
        } else {
            ok = searcher.
                    homologyRingClassifier.
                    getCarboHydro(qrRing);
        }

        return ok;
    }

}
