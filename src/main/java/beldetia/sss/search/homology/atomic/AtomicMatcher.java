package beldetia.sss.search.homology.atomic;

import beldetia.common.util.IntVector;
import beldetia.sss.search.HomologySGSearch;
import beldetia.sss.search.homology.HomologyMatcher;

/**
 * Base class for matching atoms.
 */
public abstract class AtomicMatcher extends HomologyMatcher {

    /**
     * Creates a new homology matcher either on the query side or on the target
     * side, associated with the input search.
     *
     * @param hgIndex index of the homology atom
     */
    public AtomicMatcher(int hgIndex, HomologySGSearch searcher) {
        super(hgIndex, searcher);
        // Every critical part is known up front and holds exactly one atom.
        lazyInit = false;
        multiOptional = false;
        neighbouringCritical = false;
        ligandOnOptional = false;
    }

    /**
     * Makes every homology mappable atom a critical part of its own.
     */
    @Override
    protected void findCriticals() {
        IntVector iv = new IntVector();
        for (int i = 0; i < searcher.getAtomCountMatched(); ++i) {
            if (isHgMappable(i)) {
                iv.add(i);
            }
        }
        // Each row holds one mappable atom. If no atom is mappable, the array is empty.
        criticalParts = new int[iv.size()][1];
        for (int i = 0; i < criticalParts.length; i++) {
            criticalParts[i][0] = iv.get(i);
        }
    }

    /**
     * Critical part consists atoms only.
     */
    @Override
    protected void expandCritical(int criticalId) {
    }

    @Override
    public int[][] getPossibleBorderAtoms(int criticalId) {
        // Returns null for an out-of-range or empty part, or when its atom is no longer mappable.
        if (criticalParts == null || criticalParts.length <= criticalId || criticalParts[criticalId].length == 0 ||
                !isHgMappable(criticalParts[criticalId][0])) {
            return null;
        }
        int qIndex = criticalParts[criticalId][0];
        int[] neighbours = searcher.getNeighbours(qIndex, true);
        // Row 0 repeats the critical atom and row 1 lists its neighbours. Atom 3 with neighbours 1
        // and 4 gives {{3, 3}, {1, 4}}.
        int[][] borders = new int[2][neighbours.length];
        for (int j = 0; j < neighbours.length; j++) {
            borders[0][j] = qIndex;
            borders[1][j] = neighbours[j];
        }
        return borders;
    }
}
