package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

/**
 * Like AlkenylMatcher, but types 0 and 3 are the essential bonds, and types 2, 5 and 7 pass
 * without being recorded.
 */
class AlkynylMatcher extends AlkenylMatcher {

    AlkynylMatcher(int hgIndex, HomologySGSearch searcher) {
        super(hgIndex, searcher);
        homologyType = 5;
    }

    /**
     * Check for optimization code (triple).
     * @param qrIdx Query atom index
     * @param tarStartIdx Target atom index
     * @param targetBond Target bond
     * @return whether the bond is accepted
     */
    @Override
    protected boolean checkEssentialBond(int qrIdx, int tarStartIdx, int targetBond) {
        // Bond types 1 and 6 never reach here; they are accepted earlier in isExpansionBond.
        switch (targetBond) {
            case 0:
            case 3:
                if (completeHG) {
                    // keep the essential bond found with the shortest processing queue
                    if (toProcessExp.size() < lastToProcLen) {
                        lastToProcLen = toProcessExp.size();
                        critBondA1.add(qrIdx);
                        critBondA2.add(tarStartIdx);
                    }
                }
                return true;
            case 2:
            case 5:
            case 7:
                return true;
        }
        return false;
    }

    @Override
    protected boolean hasIncompatibleDoubleOrTripleBond(int tarIdx) {
        // Triple bonds at the start atom are never a reason to reject here.
        return false;
    }

}
