package beldetia.sss.search;

import beldetia.common.util.TernaryBoolean;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * This class contains the logic to decide how to align query parities
 * with target parities.
 * <p>
 * Information used about the ligands are:
 *   <ul>
 *     <li> the query parity symbol
 *     <li> the target parity symbol
 *     <li> whether the target atom is symmetric or not
 *     <li> whether the query atom is symmetric or not
 *   </ul>
 * </p>
 * The symmetry information is calculated lazily, only when the parities alone
 * do not decide the match.
 */
public class TetrahedralMatchingProcessor {

    /**
     * Must equal one of the SearchConstants STEREO_MODEL_LOCAL, _COMPREHENSIVE or _GLOBAL values.
     * Any other value makes both matching methods throw IllegalArgumentException.
     */
    private final int stereoModel;

    private final ParityMatchTable matchTable;

    // input information

    //region Related to query symmetry
    /** the query MolStack */
    private final MolStack queryStack;
    /**
     * flags of the query atoms (in SEARCH_INTERNAL numbering) whose symmetry
     * has to be calculated.
     */
    private final boolean[] queryFlags;
    /**
     * symmetry information of the query atoms in SEARCH_INTERNAL numbering.
     * Initialized when/if needed, used in global mode only.
     * Null if not yet calculated.
     *
     * @see #isParityGroupMatching(int, int, Parity[], Parity[])
     */
    private LigandStructure[] querySymmetries = null;
    //endregion

    //region Related to target symmetry
    /** the target MolStack */
    private final MolStack targetStack;
    /**
     * flags of the target atoms (in SEARCH_INTERNAL numbering) whose symmetry
     * has to be calculated.
     */
    private final boolean[] targetFlags;
    /**
     * symmetry information of the target atoms in SEARCH_INTERNAL numbering.
     * Initialized when/if needed, used in comprehensive and global mode.
     * Null if not yet calculated.
     *
     * @see #isParityGroupMatching(int, int, Parity[], Parity[])
     */
    private LigandStructure[] targetSymmetries = null;
    //endregion

    /**
     * @param stereoModel stereo model: 0 for local, 1 for comprehensive, 2 for global matching
     * @param matchTable {@link ParityMatchTable} instance, not null!
     * @param queryStack MolStack with SEARCH_INTERNAL & TRANSFORMED layers
     * @param targetStack MolStack with SEARCH_INTERNAL & TRANSFORMED layers
     * @param queryFlags flags set for the atoms to be checked in query's (internal search) numbering
     * @param targetFlags flags set for the atoms to be checked in target's (internal search) numbering
     */
    TetrahedralMatchingProcessor(int stereoModel,
                                 ParityMatchTable matchTable,
                                 MolStack queryStack,
                                 MolStack targetStack,
                                 boolean[] queryFlags,
                                 boolean[] targetFlags) {
        this.stereoModel = stereoModel;
        this.matchTable = matchTable;
        this.queryStack = queryStack;
        this.targetStack = targetStack;
        this.queryFlags = queryFlags;
        this.targetFlags = targetFlags;
    }

    /**
     * Collect all the necessary information for deciding the query asymmetry.
     * Initializes the query symmetries if needed.
     *
     * @param mappedParities the query parities
     * @return <code>true</code> in case of asymmetry for each position.
     */
    boolean[] getQueryAsymmetry(Parity[] mappedParities) {
        // Outside global mode querySymmetries stays null. Every numbering-dependent position is
        // then reported as asymmetric.
        ensureQuerySymmetries();
        return asymmetryFlags(mappedParities, querySymmetries);
    }

    /**
     * Collect all the necessary information for deciding the target asymmetry.
     * Initializes the target symmetries if needed.
     *
     * @param mappedParities the target parities
     * @return <code>true</code> in case of asymmetry for each position.
     */
    boolean[] getTargetAsymmetry(Parity[] mappedParities) {
        ensureTargetSymmetries();
        return asymmetryFlags(mappedParities, targetSymmetries);
    }

    /**
     * The input arrays MUST have the same size!
     * @param mappedParities the parities
     * @param symmetries the symmetry information, may be null
     * @return the asymmetry flags
     */
    private boolean[] asymmetryFlags(Parity[] mappedParities, LigandStructure[] symmetries) {
        boolean[] ret = new boolean[mappedParities.length];
        Arrays.fill(ret, false);
        // Indexes of mappedParities and symmetries must agree. With no symmetry array, a
        // numbering-dependent position counts as asymmetric. An entry left null by getSymmetries
        // (unflagged or unmapped atom) does not count as asymmetric.
        for (int i = 0; i < ret.length; i++) {
        	if (mappedParities[i] == null || !mappedParities[i].isLigandNumberingDependent()) { 
        		continue; // no parity at this position, or it does not depend on the ligand numbering
        	}
        	if (symmetries == null || symmetries[i] == LigandStructure.ASYMMETRIC) {
        		ret[i] = true;
        	}
        }
        return ret;
    }

    /**
     *
     * @param queryAtom the tet.center of the query
     * @param targetAtom the tet.center of the target
     * @param queryParities parities of the query ligands in mapping numbering
     * @param targetParities parities of the target ligands in mapping numbering
     * @return true if match is possible by the actual stereomodel, false if contradiction is found.
     */
    boolean isParityGroupMatching(int queryAtom, int targetAtom, Parity[] queryParities, Parity[] targetParities) {
        // Symmetries are never computed here. The call uses whatever earlier calls have cached and
        // picks the table overload for the information at hand.
        switch (stereoModel) {
            case SearchConstants.STEREO_MODEL_LOCAL:
                return matchTable.canMatchLocal(queryParities, targetParities);

            case SearchConstants.STEREO_MODEL_COMPREHENSIVE:
                // Comprehensive mode only ever consults the target symmetry.
                return targetSymmetries == null
                    ? matchTable.canMatchComprehensive(queryParities, targetParities)
                    : matchTable.canMatchComprehensive(queryParities, targetParities, targetSymmetries[targetAtom]);

            case SearchConstants.STEREO_MODEL_GLOBAL:
                if (querySymmetries == null) {
                    if (targetSymmetries == null) { // plain case
                        return matchTable.canMatchGlobal(queryParities, targetParities);
                    }
                    return matchTable.canMatchGlobal(queryParities, targetParities, targetSymmetries[targetAtom]);
                } else {
                    if (targetSymmetries == null) {
                        return matchTable.canMatchGlobal(queryParities, querySymmetries[queryAtom], targetParities);
                    }
                    return matchTable.canMatchGlobal(queryParities, querySymmetries[queryAtom], targetParities, targetSymmetries[targetAtom]);
                }
            default:
                throw new IllegalArgumentException("Illegal stereoModel: " + stereoModel);
        }
    }

    /**
     * Only global mode computes query symmetries. In other modes the field stays null, so the null
     * check runs again on every call.
     */
    private void ensureQuerySymmetries() {
        if (querySymmetries == null) {
            querySymmetries = stereoModel == SearchConstants.STEREO_MODEL_GLOBAL
                ? getSymmetries(queryStack, queryFlags)
                : null;
        }
    }

    private void ensureTargetSymmetries() {
        if (targetSymmetries == null) {
            // target symmetries are needed in global and comprehensive mode
            targetSymmetries = stereoModel == SearchConstants.STEREO_MODEL_GLOBAL ||
                stereoModel == SearchConstants.STEREO_MODEL_COMPREHENSIVE
                ? getSymmetries(targetStack, targetFlags)
                : null;
        }
    }

    /**
     * The result is indexed in SEARCH_INTERNAL numbering and sized to that layer. Entries stay
     * null for atoms with no TRANSFORMED counterpart (index below 0) or with no flag set. flags
     * must cover every SEARCH_INTERNAL atom.
     */
    private static LigandStructure[] getSymmetries(MolStack stack, boolean[] flags) {
        // We need to collect symmetry information based on the
        // search internal mapping.
        MolStack.MolStackMapper m =
            stack.getMapper(
                    MolStack.LayerName.SEARCH_INTERNAL,
                    MolStack.LayerName.TRANSFORMED);
        Molecule molT = stack.getMol(MolStack.LayerName.TRANSFORMED);
        int size = stack.getMolSize(MolStack.LayerName.SEARCH_INTERNAL);
        LigandStructure[] symmetries = new LigandStructure[size];
        for (int atomP = 0; atomP < size; atomP++) {
            final int atomT = m.getIdx(atomP);
            if (atomT < 0 || !flags[atomP]) {
                continue;
            }
            // Parity 0 in the TRANSFORMED molecule is taken as symmetric; any other parity is
            // taken as asymmetric.
            int parity = molT.getParity(atomT);
            symmetries[atomP] = parity == 0
                    ? LigandStructure.SYMMETRIC
                    : LigandStructure.ASYMMETRIC;
        }
        return symmetries;
    }

    /**
     * @param queryAtom the tet.center of the query
     * @param targetAtom the tet.center of the target
     * @param mappedQueryParity the query parity
     * @param mappedTargetParity the target parity
     * @return whether the centers matched
     */
    boolean isParityMatching(int queryAtom, int targetAtom, Parity mappedQueryParity, Parity mappedTargetParity) {
        switch (stereoModel) {
            case SearchConstants.STEREO_MODEL_LOCAL:
                return matchLocal(
                        mappedQueryParity,
                        mappedTargetParity);

            case SearchConstants.STEREO_MODEL_COMPREHENSIVE:
                return matchComprehensive(
                        mappedQueryParity,
                        mappedTargetParity,
                        targetAtom);

            case SearchConstants.STEREO_MODEL_GLOBAL:
                return matchGlobal(
                        mappedQueryParity,
                        queryAtom,
                        mappedTargetParity,
                        targetAtom);
            default:
                throw new IllegalArgumentException("Illegal stereoModel: " + stereoModel);
        }
    }

    private boolean matchLocal(Parity qParity, Parity tParity) {
        return matchTable.getLocalMatching(qParity, tParity);
    }

    /**
     * Target symmetries are computed only when the table cannot decide from the parities alone.
     * Once computed they stay cached for all later calls, including isParityGroupMatching.
     */
    private boolean matchComprehensive(Parity qParity, Parity tParity, int targetAtom) {
        if (targetSymmetries != null) {
            return matchTable.getComprehensiveMatching(qParity, tParity, targetSymmetries[targetAtom]);
        }
        TernaryBoolean matched = matchTable.getComprehensiveMatching(qParity, tParity);
        if (matched == TernaryBoolean.TRUE) {
            return true;
        }
        if (matched == TernaryBoolean.FALSE) {
            return false;
        }
        targetSymmetries = getSymmetries(targetStack, targetFlags);
        return matchTable.getComprehensiveMatching(qParity, tParity, targetSymmetries[targetAtom]);
    }

    /**
     * Tries the cheapest information first and computes a missing symmetry array only when the
     * table returns an undecided TernaryBoolean.
     */
    private boolean matchGlobal(Parity qParity, int queryAtom, Parity tParity, int targetAtom) {
        if (querySymmetries != null) {
            if (targetSymmetries != null) {
                return matchTable.getGlobalMatching(
                        qParity, querySymmetries[queryAtom],
                        tParity, targetSymmetries[targetAtom]);
            }
            TernaryBoolean matched = matchTable.getGlobalMatching(
                    qParity, querySymmetries[queryAtom],
                    tParity);
            if (matched == TernaryBoolean.TRUE) {
                return true;
            }
            if (matched == TernaryBoolean.FALSE) {
                return false;
            }
            // undecided: the target symmetries are needed
            targetSymmetries = getSymmetries(targetStack, targetFlags);
            return matchTable.getGlobalMatching(
                    qParity, querySymmetries[queryAtom],
                    tParity, targetSymmetries[targetAtom]);
        }
        if (targetSymmetries != null) {
            TernaryBoolean matched = matchTable.getGlobalMatching(
                    qParity,
                    tParity, targetSymmetries[targetAtom]);
            if (matched == TernaryBoolean.TRUE) {
                return true;
            }
            if (matched == TernaryBoolean.FALSE) {
                return false;
            }
            // undecided: the query symmetries are needed
            querySymmetries = getSymmetries(queryStack, queryFlags);
            return matchTable.getGlobalMatching(
                    qParity, querySymmetries[queryAtom],
                    tParity, targetSymmetries[targetAtom]);
        }
        // neither symmetry available:
        TernaryBoolean matched = matchTable.getGlobalMatching(qParity, tParity);
        if (matched == TernaryBoolean.TRUE) {
            return true;
        }
        if (matched == TernaryBoolean.FALSE) {
            return false;
        }
        // undecided: calculate the query symmetries and try again
        querySymmetries = getSymmetries(queryStack, queryFlags);
        // querySymmetries is now non-null, so this recursion takes the first branch. At most it
        // computes the target symmetries there, so it goes only one level deep.
        return matchGlobal(qParity, queryAtom, tParity, targetAtom);
    }
}
