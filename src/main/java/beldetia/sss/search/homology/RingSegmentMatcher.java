/*
 * Matches an optional ring segment started from an atom accepted by isAcceptedHeteroAtomType that
 * lies on exactly two ring bonds. The segment grows only along ring bonds and stops at atoms owned
 * by another critical part. On the target side an added atom keeps its homology mapping only if an
 * optional atom or the first critical atom passes getOptionalSubtree against it. prohibitMatching
 * also clears optional atoms cut off from the first critical atom through mappable neighbours.
 */
package beldetia.sss.search.homology;

import beldetia.common.util.IntVector;
import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;

/**
 * Matches an optional segment of a ring.
 */
public class RingSegmentMatcher extends HomologyMatcher {

    /**
     * Creates a ring segment homology matcher on the query side or on the target side.
     */
    RingSegmentMatcher(int hgIndex, HomologySGSearch searcher) {
        super(hgIndex, searcher);
        homologyType = 11;
        lazyInit = true;
        multiOptional = false;
        neighbouringCritical = false;
        ligandOnOptional = true;
    }

    @Override
    public boolean isInitialAtom(int atomNumber, int index, MolAtom atom) {
        // The start atom must sit on exactly two ring bonds and must also pass checkHydrogenAtom.
        if (!HomologyMatcher.isAcceptedHeteroAtomType(atomNumber) || searcher.countRingBonds(index) != 2) {
            return false;
        }
        if (!checkHydrogenAtom(index, false)) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean isOutWardConnection(int queryIndex, int destId, int outerId) {
        // This is the same boundary rule as the ring matchers', but isExpansionBond here means a
        // ring bond, so non-ring neighbours are always outward.
        int cp = getCritical(destId);
        if (cp == outerId) {
            return false;
        }
        boolean outerExp = isHgMappable(destId) && isExpansionBond(queryIndex, destId);
        outerExp = !outerExp;
        return outerExp || (cp != outerId && cp > -1);
    }

    /**
     * Checks whether the bond between the two atoms is a ring bond.
     */
    @Override
    protected boolean isExpansionBond(int queryIndex, int destIndex) {
        // A negative index encodes an atom as -index - 1, so -3 means atom 2.
        if (queryIndex < 0) {
            queryIndex = -queryIndex - 1;
        }
        return searcher.isRingBond(queryIndex, destIndex);
    }

    @Override
    public void add(int atomIndex) {
        // Only the first atom goes through the superclass add; later atoms only raise the counter.
        if (atomsAdded == 0) {
            super.add(atomIndex);
        } else {
            atomsAdded++;
        }
        if (searcher.isQuerySide()) {
            //Checking is done on the target side only!!!
            return;
        }
        // The atom is kept if any optional atom, or else the first critical atom, passes
        // getOptionalSubtree; otherwise its homology mapping is cleared.
        int[] opti = optionalParts[0];
        for (int z = 0; z < opti.length; z++) {
            if (getOptionalSubtree(opti[z], atomIndex)) {
                return;
            }
        }
        if (getOptionalSubtree(criticalParts[0][0], atomIndex)) {
            return;
        }
        clearHGMap(atomIndex);
    }

    private boolean getOptionalSubtree(int queryIndex, int targetIndex) {
        // Example: a segment atom with index 7 checked against target atom 5 returns true at once.
        // A lower index passes only if one of its ring-bonded neighbours is no longer mappable.
        if (queryIndex > targetIndex) {
            return true;
        }
        int[] neighs = searcher.getNeighbours(queryIndex, true);
        for (int j = 0; j < neighs.length; j++) {
            if (searcher.isRingBond(neighs[j], queryIndex) &&
                    !isHgMappable(neighs[j])) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void prohibitMatching(int queryIndex) {
        clearHGMap(queryIndex);
        if (atomsAdded > 0) {
            // Prohibiting the first critical atom stops here; it is cleared, but the optional
            // atoms keep their mappings.
            if (queryIndex == criticalParts[0][0]) {
                return;
            }
            IntVector connected = getConnectedMappableAtoms();
            // Example: in a chain c, o1, o2, o3, prohibiting o2 leaves o3 unreachable from c, so
            // o3 is cleared too.
            for (int qIndex : optionalParts[0]) {
                if (!connected.contains(qIndex)) {
                    clearHGMap(qIndex);
                }
            }
        }
    }

    /**
     * Runs a stack-based walk from the first critical atom through mappable neighbours over any
     * bond type; that start atom is included even if it is no longer mappable.
     */
    private IntVector getConnectedMappableAtoms() {
        IntVector visited = new IntVector();
        IntVector outerAtoms = new IntVector();
        outerAtoms.add(criticalParts[0][0]);
        while (outerAtoms.size() > 0) {
            int queryIndex = outerAtoms.removeLast();
            visited.add(queryIndex);
            for (int avNeigh : searcher.getNeighbours(queryIndex, true)) {
                if (isHgMappable(avNeigh) && !visited.contains(avNeigh)) {
                    outerAtoms.add(avNeigh);
                }
            }
        }
        return visited;
    }
}
