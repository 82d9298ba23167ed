package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;

/**
 * Homology type 10. Fused rings are allowed and no named ring rule applies.
 */
public class AnyCycleMatcher extends HomologyRingMatcher {

    AnyCycleMatcher(int hgIndex, HomologySGSearch searcher) {
        super(hgIndex, searcher);
        homologyType = 10;
        init();
    }

    @Override
    protected void init() {
        allowFusedRings = true;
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

        // Uses the hetero atom-type check, not the carbonic one.
        if (!HeteroCycleMatcher.isAcceptedHeteroAtomType(atomType)) {
            return false;
        }

        return super.isInitialAtom(atomType, tarIdx, atom);
    }

    /**
     * Named rules for AnyCycle.<br>
     * None.
     *
     * @param qrRing Query ring
     */
    @Override
    protected boolean isRingTypeOK(int qrRing) {
        return super.isRingTypeOK(qrRing);
    }
}
