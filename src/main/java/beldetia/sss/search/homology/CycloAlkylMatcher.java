package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;

/**
 * Homology type 3: aliphatic carbon rings, fused rings allowed.
 */
class CycloAlkylMatcher extends HomologyRingMatcher {

    CycloAlkylMatcher(int hgIndex, HomologySGSearch searcher) {
        super(hgIndex, searcher);
        homologyType = 3;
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

        if (!isAcceptedCarbonicAtomType(atomType)) {
            return false;
        }
        if (!super.isInitialAtom(atomType, tarIdx, atom)) {
            return false;
        }
        // Checked after super, so a start atom with an aromatic bond is rejected even when the
        // ring checks pass.
        if (hasAromaticBond(tarIdx, false)) {
            return false;
        }

        return true;
    }

    /**
     * Named rules for CycloAlkyl groups.<br>
     * Aliphatic carbon rings are accepted.
     *
     * @param qrRing Query ring
     */
    @Override
    protected boolean isRingTypeOK(int qrRing) {

        if (!super.isRingTypeOK(qrRing)) {
            return false;
        }

        // Both search modes require an aliphatic carbo-hydro ring.
        return searcher.
                homologyRingClassifier.
                getAliphatic(qrRing) &&
                searcher.
                homologyRingClassifier.
                getCarboHydro(qrRing);
    }
}
