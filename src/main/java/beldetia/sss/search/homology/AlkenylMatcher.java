/*
 * Requires a matched group to reach a double-like bond. isInitialAtom filters start atoms, and
 * isExpansionBond lets bond types 1 and 6 pass while handing every other type to
 * checkEssentialBond. That method accepts types 2, 5 and 7 and, in complete search, records a bond
 * in critBondA1/critBondA2 whenever the processing queue is shorter than before. expandCritical
 * resets this record and runs the parent expansion. It then rejects the first critical atom when
 * nothing was recorded, or pins the path when exactly one bond was. clearHGMap prohibits the match
 * once no recorded bond stays mappable.
 */
package beldetia.sss.search.homology;

import beldetia.common.util.IntVector;
import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

class AlkenylMatcher extends HomologyMatcher {

    // Optimization id
    protected IntVector critBondA1 = null;
    // Optimization id
    protected IntVector critBondA2 = null;
    // Optimization id
    protected int lastToProcLen = 0;
    private static Logger logger = Logger.getLogger(AlkenylMatcher.class.getName());

    AlkenylMatcher(int hgIndex, HomologySGSearch searcher) {
        super(hgIndex, searcher);
        lazyInit = true;
        multiOptional = false;
        neighbouringCritical = false;
        ligandOnOptional = true;
        homologyType = 4;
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

        // The cheap filters run first, so the parent check only sees non-ring, non-aromatic
        // carbonic atoms that pass the hydrogen and bond tests.
        if (!isAcceptedCarbonicAtomType(atomType)) {
            return false;
        }
        if (searcher.countRingBonds(tarIdx) > 0) {
            return false;
        }
        if (hasAromaticBond(tarIdx, false)) {
            return false;
        }
        if (!checkHydrogenAtom(tarIdx, false)) {
            return false;
        }

        if (hasIncompatibleDoubleOrTripleBond(tarIdx)) {
            return false;
        }

        return super.isInitialAtom(atomType, tarIdx, atom);
    }

    /**
     * This only applies in query mode. A target atom with a triple bond is incompatible when the
     * group's atom hgIndex has none. AlkynylMatcher overrides this method to return false.
     */
    protected boolean hasIncompatibleDoubleOrTripleBond(int tarIdx) {
        // TRIPLE
        if (queryHG) {
            if (hasTripleBond(tarIdx, true)) {
                if (!hasTripleBond(hgIndex, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    // Collects the essential bonds met while expanding the critical part
    @Override
    protected void expandCritical(int criticalIndex) {
        // MAX_VALUE ensures the first essential bond met during this expansion is always recorded,
        // since any queue size is smaller.
        lastToProcLen = Integer.MAX_VALUE;
        critBondA1 = new IntVector();
        critBondA2 = new IntVector();
        super.expandCritical(criticalIndex);
        logger.finer("Expanding critical for alkenyl.");

        if (completeHG) {
            if (!isCachedHomologyMatching(criticalParts[criticalIndex][0])) {
                // With two or more recorded bonds nothing is pinned, and the lists are kept so
                // that clearHGMap can watch them.
                switch (critBondA1.size()) {
                    case 0:
                        logger.fine("No attainable double bond -> reject.");
                        // No double-like bond was reached, so clearing the first critical atom's
                        // mapping rejects it.
                        clearHGMap(criticalParts[0][0]);
                        break;
                    case 1:
                        // prohibit any change in path
                        int[] path0 = getPathToCrit(0, critBondA2.lastElement());
                        if (logger.isLoggable(Level.FINE)) {
                            logger.finest("Clearing path to double bond: " + Arrays.toString(path0));
                        }
                        // Every path atom except the last may map only into the group, which keeps
                        // the single bond reachable. Clearing the lists afterwards stops
                        // clearHGMap from prohibiting the match because of them.
                        for (int i = 0; i < path0.length - 1; i++) {
                            allowOnlyHGMap(path0[i]);
                        }
                        critBondA1.clear();
                        critBondA2.clear();
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isExpansionBond(int qrIdx, int tarStartIdx) {

        // A shrunken queue or a negative index marks a new branch, so the threshold is reset and
        // the next essential bond gets recorded.
        if (toProcessExp.size() < lastToProcLen || qrIdx < 0) {
            lastToProcLen = Integer.MAX_VALUE;
        }

        // A negative index carries the atom as -qrIdx-1, so -3 becomes 2.
        qrIdx = qrIdx < 0 ? -qrIdx - 1 : qrIdx;
        int targetBond = getBondType(qrIdx, tarStartIdx);
        // Bond types 1 and 6 pass freely, while any other type must qualify as essential.
        if (targetBond != 1 && targetBond != 6) {
            return checkEssentialBond(qrIdx, tarStartIdx, targetBond);
        }

        return true;
    }

    /**
     * Check for optimization code (double).
     * @param qrIdx Query atom index
     * @param tarStartIdx Target atom index
     * @param targetBond Target bond
     * @return whether the bond is accepted
     */
    protected boolean checkEssentialBond(int qrIdx, int tarStartIdx, int targetBond) {
        // Any bond type other than 2, 5 or 7 rejects the expansion.
        switch (targetBond) {
            case 2:
            case 5:
            case 7:
                if (completeHG) {
                    // keep the essential bond found with the shortest processing queue
                    if (toProcessExp.size() < lastToProcLen) {
                        lastToProcLen = toProcessExp.size();
                        critBondA1.add(qrIdx);
                        critBondA2.add(tarStartIdx);
                    }
                }
                return true;
        }
        return false;
    }

    @Override
    protected void clearHGMap(int qrHGIndex) {
        super.clearHGMap(qrHGIndex);
        // Clearing the first critical atom after atoms were added forgets every recorded bond.
        if (atomsAdded > 0) {
            if (qrHGIndex == criticalParts[0][0]) {
                critBondA1.clear();
                critBondA2.clear();
            }
        }
        // The lists stay null until the first call to expandCritical.
        if (critBondA1 != null && critBondA1.size() > 0) {
            if (critBondA1.contains(qrHGIndex) || critBondA2.contains(qrHGIndex)) {
                // count the essential bonds that can still be mapped
                int j = 0;
                for (int i = 0; i < critBondA1.size(); i++) {
                    if (isHgMappable(critBondA1.get(i)) && isHgMappable(critBondA2.get(i))) {
                        ++j;
                    }
                }
                if (j == 0) {
                    prohibitMatching(criticalParts[0][0]);
                }
            }
        }
    }

    @Override
    protected void clearStructures() {
        super.clearStructures();
        // Recorded essential bonds are dropped together with the parent's structures.
        critBondA1.clear();
        critBondA2.clear();
    }

}
