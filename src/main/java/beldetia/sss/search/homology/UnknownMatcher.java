package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;

/**
 * Matches the unknown homology group.
 */
class UnknownMatcher extends HomologyMatcher {

    boolean endChecked = false;

    /**
     * Creates a new unknown matcher either on the target side or on the
     * query side and associated with the input search.
     *
     * @param hgIndex index of the homology atom
     */
    UnknownMatcher(int hgIndex, HomologySGSearch searcher) {
        super(hgIndex, searcher);
        homologyType = 12;
        lazyInit = true;
        ligandOnOptional = true;
        multiOptional = false;
    }

    @Override
    protected boolean isOutWardConnection(int queryIndex, int destId, int outerId) {
        int cp = getCritical(destId);
        if (cp == outerId) {
            return false;
        }
        boolean outerExp = isHgMappable(destId) && isExpansionBond(queryIndex, destId);
        outerExp = !outerExp;
        return outerExp || (cp != outerId && cp > -1);
    }

    /**
     * Always true.
     */
    @Override
    protected boolean isExpansionBond(int queryIndex, int destIndex) {
        return true;
    }

    @Override
    public void add(int atomIndex) {
        super.add(atomIndex);
        // Runs on the target side only, once the last matched atom is added.
        if (!searcher.isQuerySide() && (atomIndex >= (searcher.getAtomCountMatched() - 1) && !endChecked)) {
            // If the homology atom has no neighbours, nothing is cleared.
            if (searcher.getNeighbours(hgIndex).length < 1) {
                return;
            }
            boolean allMapped = true;
            // Stops at the first atom that is not mappable.
            for (int z = 0; z < searcher.getAtomCountMatched() && allMapped; z++) {
                allMapped = isHgMappable(z);
            }
            // When every matched atom could be taken by the group, the critical atom loses its
            // homology mapping.
            if (allMapped) {
                clearHGMap(criticalParts[0][0]);
            }
        }
    }
}
