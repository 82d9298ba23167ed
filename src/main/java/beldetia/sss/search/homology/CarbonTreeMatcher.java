package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;

/**
 * Homology type 6. A start atom must be outside rings, an accepted carbonic type, free of aromatic
 * bonds and pass the hydrogen check.
 */
public class CarbonTreeMatcher extends HomologyMatcher {

    protected CarbonTreeMatcher(int hgIndex, HomologySGSearch searcher) {
        super(hgIndex, searcher);
        homologyType = 6;
        lazyInit = true;
        multiOptional = false;
        neighbouringCritical = false;
        ligandOnOptional = true;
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
        if (searcher.countRingBonds(tarIdx) > 0) {
            return false;
        }
        if (!HomologyMatcher.isAcceptedCarbonicAtomType(atomType)) {
            return false;
        }
        if (hasAromaticBond(tarIdx, false)) {
            return false;
        }
        if (!checkHydrogenAtom(tarIdx, false)) {
            return false;
        }
        return super.isInitialAtom(atomType, tarIdx, atom);
    }

    @Override
    protected boolean isExpansionBond(int qrIdx, int tarStartIdx) {
        // Every bond type is accepted and none is recorded, unlike the alkenyl matchers.
        return true;
    }

}
