/*
 * Restricts homology mapping for ring-type groups. findCriticals makes each fully mappable ring
 * that passes the type and property checks a critical part, and makes each non-ring atom with
 * cached homology matching a one-atom part; rings that fail have their atoms' homology mappings
 * cleared. add, isOutWardConnection and isExpansionBond fall back to the superclass when
 * completeHG is set; otherwise ring membership and critical ownership bound a group. When
 * checkBorderAtoms is set, buildUpStructures, expandCritical and prohibitMatching prune border
 * atoms lacking aromatic bonds. clearUnsupportedRingAtoms keeps a fused-ring atom only while at
 * least two of its neighbours stay mappable.
 */
package beldetia.sss.search.homology;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.HomologyPropertyChecker;
import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * This class contains common methods for ring type matchers.
 */
public abstract class HomologyRingMatcher extends HomologyMatcher {

    /**
     * When false, isRingTypeOK rejects rings the classifier reports as fused, and isInitialAtom
     * rejects atoms with more than two ring bonds.
     */
    boolean allowFusedRings = true;
    /**
     * Enables the aromatic-bond pruning of border atoms after structures are built or expanded,
     * and during prohibitMatching.
     */
    boolean checkBorderAtoms = false;
    /**
     * Only when this is false does isInitialAtom reject non-hydrogen atoms with fewer than two
     * ring bonds under completeHG.
     */
    boolean checkRingProperties = true;

    /**
     * Creates a ring matcher either on query side or on target side.
     */
    protected HomologyRingMatcher(int hgIndex, HomologySGSearch searcher) {
        super(hgIndex, searcher);
    }

    /**
     * Finds the critical parts that is the ring groups.
     */
    @Override
    protected void findCriticals() {
        // With lazyInit set, no critical parts are built here.
        if (lazyInit) {
            return;
        }
        // Marks atoms already placed in a ring critical, so that later ring atoms reached by the
        // loop do not add the same ring again.
        boolean[] inCritical = ArrayTools.createArray(searcher.getAtomCountMatched(), false);
        for (int i = 0; i < searcher.getAtomCountMatched(); i++) {
            if (!inCritical[i] && isHgMappable(i)) {
                int ringIndex = searcher.getRingIndex(i);
                if (ringIndex < 0) {
                    //non-ring atom
                    if (isCachedHomologyMatching(i)) {
                        addNewCritical(new int[] {i});
                    }
                } else {
                    // getRing is called even when the type check fails, because a failing ring
                    // still needs its atoms cleared.
                    boolean prohibit = !isRingTypeOK(ringIndex);
                    int[] ring = searcher.getRing(ringIndex);
                    prohibit = prohibit || !isRingHGMappable(ring);
                    if (prohibit) {
                        // Clears the whole ring instead of only atom i, so that partial rings
                        // never take part in homology matching.
                        clearUnsupportedRingAtoms(ring);
                    } else {
                        addNewCritical(ring);
                        for (int j = 0; j < ring.length; j++) {
                            inCritical[ring[j]] = true;
                        }
                    }
                }
            }
        }
    }

    protected boolean isRingHGMappable(int[] ringAtoms) {
        for (int j = 0; j < ringAtoms.length; j++) {
            if (!isHgMappable(ringAtoms[j])) {
                return false;
            }
        }
        return true;
    }

    /**
     * A ring fails if it is fused while fused rings are disallowed, if the classifier returns zero
     * from getAtomNumber for 6, or if any homology property check fails.
     */
    protected boolean isRingTypeOK(int ringIndex) {
        if ((!allowFusedRings && searcher.homologyRingClassifier.getFused(ringIndex)) ||
                searcher.homologyRingClassifier.getAtomNumber(ringIndex, 6) == 0 ||
                !areRingPropertiesOK(ringIndex)) {

            return false;
        }
        return true;
    }

    /**
     * Applies the ring property, DT count and text note checks in turn and stops at the first that
     * fails.
     */
    private boolean areRingPropertiesOK(int ringIndex) {
        if (!HomologyPropertyChecker.isRingPropOK(homologyProperties, searcher.homologyRingClassifier, ringIndex)) {
            return false;
        }
        if (!HomologyPropertyChecker.isDTCountOK(homologyProperties, searcher.homologyRingClassifier, ringIndex, false)) {
            return false;
        }
        if (!HomologyPropertyChecker.isTextNoteOK(homologyProperties, searcher.homologyRingClassifier, ringIndex)) {
            return false;
        }
        return true;
    }

    @Override
    public void add(int atomIndex) {
        if (completeHG) {
            super.add(atomIndex);
            return;
        }
        // A non-ring atom skips the ring checks and goes straight to the superclass.
        int ringIndex = searcher.getRingIndex(atomIndex);
        if (ringIndex >= 0) {
            int[] ring = searcher.getRing(ringIndex);
            boolean prohibit = !(isRingTypeOK(ringIndex) && isRingHGMappable(ring));
            if (prohibit) {
                // A rejected ring atom loses its homology mapping but is still counted in
                // atomsAdded, and the superclass add is skipped.
                clearHGMap(atomIndex);
                atomsAdded++;
                return;
            }
            //allow only homology mapping on the ring atoms until the first already matched one
            for (int j = 0; j < ring.length; j++) {
                if (searcher.isAtomAlreadyMatched(ring[j])) {
                    break;
                }
                allowOnlyHGMap(ring[j]);
            }
        }
        super.add(atomIndex);
    }

    @Override
    protected boolean isOutWardConnection(int queryIndex, int destId, int outerId) {
        if (completeHG) {
            return super.isOutWardConnection(queryIndex, destId, outerId);
        }
        // cp is the critical part that owns destId, or a negative value if none; a destination
        // inside the current part is never outward.
        int cp = getCritical(destId);
        if (cp == outerId) {
            return false;
        } else {
            // Without completeHG, isExpansionBond always returns true, so this reduces to whether
            // destId is not mappable. Example: a mappable destId owned by critical 2, seen from
            // outerId 0, is outward because cp is 2.
            boolean outerExp = isHgMappable(destId) && isExpansionBond(queryIndex, destId);
            outerExp = !outerExp;

            return outerExp || (cp != outerId && cp > -1);
        }
    }

    /**
     * Counts heavy neighbours, meaning those whose matched type is not 1, and sums the bond types
     * up to 3; a bond type above 3 sets containsHBond instead of adding to the sum.
     */
    protected boolean isPossibleRingAtom(int atomIndex, int atomicNumber) {
        int bondCount = searcher.getBondCount(atomIndex, true);
        int heavyAtomCount = 0;
        int degree = 0;
        boolean containsHBond = false;
        for (int j = 0; j < bondCount; j++) {
            int nType = searcher.getAtomTypeMatched(searcher.getNeighAtomMatched(atomIndex, j), true);
            int bondType = searcher.getBondType(atomIndex, j, true);
            if (bondType > 3) {
                containsHBond = true;
            } else {
                degree += bondType;
            }
            if (nType != 1) {
                heavyAtomCount++;
            }
        }
        //terminal atoms are rejected if their bond order sum is too high
        if (heavyAtomCount <= 1 && !containsHBond) {
            // Example: column 16 with a double bond gives 18 and is rejected, while column 14 with
            // a triple bond gives 17 and passes.
            return (PeriodicSystem.getColumn(atomicNumber) + degree) <= 17;
        }
        return true;
    }

    /**
     * Every bond is an expansion bond unless complete homology matching is done.
     */
    @Override
    protected boolean isExpansionBond(int srcIndex, int destIndex) {
        if (completeHG) {
            return super.isExpansionBond(srcIndex, destIndex);
        }
        return true;
    }

    @Override
    public boolean isInitialAtom(int atomNumber, int atomIndex, MolAtom atom) {
        // Only non-hydrogen atoms can be rejected by the first test, and only when they lie on
        // fewer than two ring bonds.
        int ringBonds = searcher.countRingBonds(atomIndex);
        if (!checkRingProperties && completeHG && atomNumber != 1 && ringBonds < 2) {
            return false;
        }
        if (!allowFusedRings) {
            // With fused rings disallowed, an atom on three or more ring bonds is refused, and so
            // is a ring atom without an aromatic bond when border atoms are checked.
            if (ringBonds > 2 ||
                    (checkBorderAtoms && ringBonds > 0 && !hasAromaticBond(atomIndex, true))) {
                return false;
            }
        }
        return super.isInitialAtom(atomNumber, atomIndex, atom);
    }

    @Override
    public void buildUpStructures() {
        super.buildUpStructures();
        if (checkBorderAtoms) {
            // Prunes after the superclass has built the border atom lists that
            // clearNonCriticalMappings reads.
            clearNonCriticalMappings();
        }
    }

    @Override
    protected void expandCritical(int criticalId) {
        super.expandCritical(criticalId);
        // Lazy matchers build border atoms during expansion, so pruning repeats after each
        // expanded critical part.
        if (checkBorderAtoms && lazyInit) {
            clearNonCriticalMappings();
        }
    }

    private void clearNonCriticalMappings() {
        if (!checkBorderAtoms) {
            return;
        }
        if (borderAtoms != null) {
            for (int i = 0; i < borderAtoms.length; i++) {
                for (int bId : borderAtoms[i]) {
                    if (completeHG) {
                        // Negative border ids encode an index as -id - 1, so -4 means atom 3.
                        // Under completeHG, a non-negative id, or an encoded atom with no aromatic
                        // bond and no cached homology match, clears critical i with its optionals
                        // and stops scanning that part.
                        if (bId >= 0 || !hasAromaticBond(-bId - 1, true) && !isCachedHomologyMatching(-bId - 1)) {
                            clearCriticalAndOptional(i);
                            break;
                        }
                    } else {
                        int qIndex = bId >= 0 ? bId : -bId - 1;
                        // Without completeHG, each border atom on more than one bond and without
                        // an aromatic bond is prohibited, which can recurse through
                        // prohibitMatching.
                        if (searcher.getBondCount(qIndex, true) > 1 && !hasAromaticBond(qIndex, true)) {
                            prohibitMatching(qIndex);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void prohibitMatching(int queryId) {
        super.prohibitMatching(queryId);

        if (checkBorderAtoms) {
            int[] opt = getAllOptional(queryId);
            if (opt.length > 0) {
                // Follows the path from the first optional part to its critical part, using the
                // same negative encoding for ids.
                int[] path_c = getPathToCrit(opt[0], queryId);

                if (completeHG) {
                    // The last path entry is decoded as a negative id; if that atom has no
                    // aromatic bond, the part indexed by opt[0] is cleared.
                    if (!hasAromaticBond(-path_c[path_c.length - 1] - 1, true)) {
                        clearCriticalAndOptional(opt[0]);
                    }
                } else {
                    if (path_c.length > 1) {
                        // Otherwise the prohibition moves one step along the path to the parent
                        // node, under the same bond-count and aromatic test.
                        int parentNode = path_c[1] >= 0 ? path_c[1] : -path_c[1] - 1;
                        if (searcher.getBondCount(parentNode, true) > 1 && !hasAromaticBond(parentNode, true)) {
                            prohibitMatching(parentNode);
                        }
                    }
                }
            }
        }
    }

    @Override
    void clearCriticalAndOptional(int parentId) {
        // Ring atoms go through clearUnsupportedRingAtoms, so fused atoms that still have two
        // mappable neighbours keep their mapping; optional atoms are all cleared.
        clearUnsupportedRingAtoms(criticalParts[parentId]);

        for (int j = 0; j < optionalParts[parentId].length; j++) {
            clearHGMap(optionalParts[parentId][j]);
        }
    }


    private void clearUnsupportedRingAtoms(int[] ringAtoms) {
        IntVector outerAtoms = new IntVector();

        for (int j = 0; j < ringAtoms.length; j++) {
            int queryId = ringAtoms[j];
            // An atom on four ring bonds is deferred, and only when fused rings are allowed; every
            // other ring atom is cleared at once, before any neighbour is counted.
            if (allowFusedRings && searcher.countRingBonds(queryId) == 4) {
                //fused ring atoms are allowed (but these are non critical atoms)
                outerAtoms.add(queryId);
            } else {
                clearHGMap(queryId);
            }
        }
        // Deferred atoms are processed last-in first-out. Clearing one can lower the
        // mappable-neighbour count of a deferred atom processed after it.
        while (outerAtoms.size() > 0) {
            int queryIndex = outerAtoms.removeLast();
            int hgNeighs = 0;
            int[] neighbours = searcher.getNeighbours(queryIndex, true);
            for (int y = 0; y < neighbours.length; y++) {
                if (isHgMappable(neighbours[y])) {
                    hgNeighs++;
                }
            }
            // Example: a fused atom whose four neighbours include two mappable atoms of the other
            // ring keeps its mapping; if only one stays mappable, it is cleared.
            if (hgNeighs < 2) {
                clearHGMap(queryIndex);
            }
        }
    }

}
