package beldetia.sss.search.homology;

import beldetia.common.util.IntRange;
import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.homology.HomologyProperties;
import beldetia.enumeration.homology.HomologyPropertyChecker;
import beldetia.enumeration.homology.HomologyPropertyStructureClassifier;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.HomologySGSearch;
import beldetia.sss.search.homology.atomic.ActinideMatcher;
import beldetia.sss.search.homology.atomic.AlkaliMetalMatcher;
import beldetia.sss.search.homology.atomic.AnyAtomMatcher;
import beldetia.sss.search.homology.atomic.LanthanideMatcher;
import beldetia.sss.search.homology.atomic.MetalMatcher;
import beldetia.sss.search.homology.atomic.OtherMetalMatcher;
import beldetia.sss.search.homology.atomic.TransitionMetalMatcher;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.EmptyArrays;

import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
   Matcher abstract class for homology matches. It contains the methods and structures for the exact homology. Methods
   are implemented for checking homology properties. It is extended for LazyEvaluation which is not always needed.
 */
public abstract class HomologyMatcher implements HomologyPropertyStructureClassifier {

    private static final int NOT_FOUND_INDEX = -1;

    private static final Logger logger = Logger.getLogger(HomologyMatcher.class.getName());

    /**
     * Indexed [subset][superset] by homology type index, the same index createMatcher switches on.
     * The diagonal makes every type compatible with itself. Column 6, the index that creates
     * CarbonTreeMatcher, accepts the acyclic carbon types. Column 10 (AnyCycleMatcher) accepts the
     * cyclic types. Columns 13 (MetalMatcher) and 0 (AnyAtomMatcher) accept the metallic types.
     * Index 20 is accepted by 0.
     */
    private static boolean[][] compatibilityMap = new boolean[22][22];
    
    static {
        for (int i = 0; i < 22; i++) {
            compatibilityMap[i][i] = true;
        }
        for (int i: HomologyConstants.ACYCLIC_CARBONS) {
            compatibilityMap[i][6] = true;
        }
        for (int i: HomologyConstants.CYCLIC_GROUPS) {
            compatibilityMap[i][10] =  true;
        }
        for (int i: HomologyConstants.METALLIC_GROUPS) {
            compatibilityMap[i][13] =  true;
            compatibilityMap[i][0] =  true;
        }
        compatibilityMap[20][0] = true;
    }

    protected HomologySGSearch searcher = null;

    /** Is it a homology on the Query side? */
    protected boolean queryHG;

    /** Index od the homology atom (Query) or Target homology atom if < -1 */
    protected int hgIndex = -1;

    private MolAtom rootAtom;
    protected HomologyProperties homologyProperties = null;
    private boolean nonApplicable;
    protected int homologyType;

    enum PropertyCheckingStage { EXPANSION, ADD, PROHIBIT, FINAL }

    /** Array containing the not homology atoms cut out from the homology */
    protected int[][] criticalParts = null;
    /** Array containing the homology atoms belonging to the structures of a given critical part */
    protected int[][] optionalParts = null;
    /** The neighbour atom of the optional atom onder which it is added to the structure  */
    protected int[][] innerNeighbour = null;
    /** Border atoms clearly belonging to a section described by a critical part. */
    protected int[][] borderAtoms = null;

    /** initially 0 which during hit counting is used as the number of currently added atoms */
    protected int atomsAdded = 0;
    protected IntVector toProcessExp = null;
    protected boolean lazyInit = false;
    protected boolean multiOptional = true;
    /** True if we only count all or none of the atoms connected to critical as the ligand placed on optional */
    protected boolean ligandOnOptional = true;
    /** False if only the closest critical hit is gonna be selected for matching */
    protected boolean neighbouringCritical = false;
    /** Flag to indicate which scanning algorithm will be used. True if filter is included. */
    protected boolean completeHG = true;

    protected boolean initialChainCheck = false;
    protected boolean latterBranchingCheck = false;

    /**
     If true then we count all paths leading to a critical as a different neighbour.
     */
    static final boolean flexibleStraightDef = true;

    protected HomologyMatcher(final int hgIndex, final HomologySGSearch searcher) {
        this.hgIndex = hgIndex;
        this.searcher = searcher;
        this.queryHG = this.searcher.isQuerySide();
    }

    public static HomologyMatcher createMatcher(final MolAtom homologyAtom, final int hgIndex, final HomologySGSearch searcher) {
        final String name;
        // All spaces are stripped from the alias before lookup, so aliases that differ only in
        // spacing resolve to the same type.
        final StringBuffer sb = new StringBuffer();
        sb.append(homologyAtom.getAliasstr());

        int i = sb.length() - 1;
        while (i >= 0) {
            if (sb.charAt(i) == ' ') {
                sb.deleteCharAt(i);
            }
            i--;
        }

        name = sb.toString();

        if (hgIndex < 0) {
            throw new IllegalArgumentException("Invalid atom index given on HomologyMatcher creation.");
        }

        final int homologyTypeIndex;
        homologyTypeIndex = HomologyConstants.getHomologyTypeIndex(name);

        // An unknown alias and any type index outside 0..18 both yield null.
        if (homologyTypeIndex == -1) {
            return null;
        }
        HomologyMatcher homologyMatcher;
        switch (homologyTypeIndex) {
            case 0:
                homologyMatcher = new AnyAtomMatcher(hgIndex, searcher);
                break;
            case 1:
                homologyMatcher = new AlkylMatcher(hgIndex, searcher);
                break;
            case 2:
                homologyMatcher = new ArylMatcher(hgIndex, searcher);
                break;
            case 3:
                homologyMatcher = new CycloAlkylMatcher(hgIndex, searcher);
                break;
            case 4:
                homologyMatcher = new AlkenylMatcher(hgIndex, searcher);
                break;
            case 5:
                homologyMatcher = new AlkynylMatcher(hgIndex, searcher);
                break;
            case 6:
                homologyMatcher = new CarbonTreeMatcher(hgIndex, searcher);
                break;
            case 7:
                homologyMatcher = new HeteroArylMatcher(hgIndex, searcher);
                break;
            case 8:
                homologyMatcher = new HeteroCycleMatcher(hgIndex, searcher);
                break;
            case 9:
                homologyMatcher = new FusedHeteroMatcher(hgIndex, searcher);
                break;
            case 10:
                homologyMatcher = new AnyCycleMatcher(hgIndex, searcher);
                break;
            case 11:
                homologyMatcher = new RingSegmentMatcher(hgIndex, searcher);
                break;
            case 12:
                homologyMatcher = new UnknownMatcher(hgIndex, searcher);
                break;
            case 13:
                homologyMatcher = new MetalMatcher(hgIndex, searcher);
                break;
            case 14:
                homologyMatcher = new AlkaliMetalMatcher(hgIndex, searcher);
                break;
            case 15:
                homologyMatcher = new OtherMetalMatcher(hgIndex, searcher);
                break;
            case 16:
                homologyMatcher = new TransitionMetalMatcher(hgIndex, searcher);
                break;
            case 17:
                homologyMatcher = new LanthanideMatcher(hgIndex, searcher);
                break;
            case 18:
                homologyMatcher = new ActinideMatcher(hgIndex, searcher);
                break;
            default:
                homologyMatcher = null;
                //todo hibás hg alias
                break;
        }

        if (homologyMatcher != null) {
            // Properties are read from the atom only when the complete-homology option is set.
            // Otherwise they are empty.
            final HomologyProperties homologyProperties =
                            searcher.getSearchOptions().getCompleteHG() ?
                            new HomologyProperties(homologyAtom) :
                            new HomologyProperties();
            homologyMatcher.setRootAtom(homologyAtom);
            homologyMatcher.setProperties(homologyProperties);
        }
        return homologyMatcher;
    }

    /**
     * Sets the original atom from which this matcher was created to be able to check homology properties
     * @param atom the root atom
     */
    private void setRootAtom(final MolAtom atom) {
        this.rootAtom = atom;
    }

    /**
     * Sets the homology properties and initialises them.
     * Also sets branching check to be checked on either side (target or query).
     * @param hp the homology properties
     */
    protected void setProperties(final HomologyProperties hp) {
        homologyProperties = hp;

        // Any given branching property turns on the branching check performed later in checkStage.
        if (hp.getBranching() != null) {
            if (hp.getBranching() == HomologyProperties.BranchingType.STRAIGHT && searcher.getMarkushBondCount(hgIndex) < 3) {
            }
            latterBranchingCheck = true;
        }
        // This reads rootAtom, so setRootAtom must run before setProperties, as createMatcher
        // does.
        nonApplicable = HomologyPropertyChecker.hasNonApplicableProperties(homologyProperties, rootAtom);
    }

    public boolean isInitialAtom(final int atomNumber, final int matchedIndex, final MolAtom atom) {
        if (initialChainCheck) {
            //todo check first atom according to chain definitions
            //todo if A-chain then the given substructure connected on the initial atom must be straight
            //todo same for B L branched
        }
        // Only the non-applicable flag from setProperties rejects an initial atom.
        if (nonApplicable) {
            return false;
        }
        return true;
    }

    /**
     * Checks whether the given molecule contains homology atoms.
     * @param target the molecule to check
     * @return true if a homology atom is found
     */
    public static boolean containsHomology(final Molecule target) {
        return HomologyConstants.containsHomology(target);
    }

    protected void findCriticals() {
        //to be implemented in subclasses.
    }

    /**
     * Expands the structures connected on the given critical part.
     * @param crit the index of the critical part
     */
    protected void expandCritical(final int crit) {
        //TODO: több belsű szomszéddal rendelkezô optional atomok neighbouringCritical esetén, ha az egyet möbáljulná deletel minden mást, rossz.
        final IntVector vec = new IntVector();
        final IntVector innerVec = new IntVector();
        final IntVector borderVec = new IntVector();
        toProcessExp = new IntVector();
        final IntVector actNeighbour = new IntVector();

        for (int i = 0; i < criticalParts[crit].length; i++) {
            final int toProcess = criticalParts[crit][i];

            // A critical atom is stored as -atom - 1 so it can share arrays with optional atoms
            // and still be told apart. The shift keeps atom 0 distinct: atom 0 becomes -1 and atom
            // 5 becomes -6. Every reader decodes it with the same -n - 1.
            final int innerNeighbourAtom = -toProcess - 1;
            final int[] neighbours = searcher.getNeighbours(toProcess, true);

            for (int j = 0; j < neighbours.length; j++) {
                int structureAtoms = 0;
                toProcessExp.clear();
                actNeighbour.clear();

                toProcessExp.add(neighbours[j]);
                actNeighbour.add(innerNeighbourAtom);

                while (toProcessExp.size() > 0) {
                    final int projAtom = toProcessExp.removeLast();
                    final int projInnerNeighbour = actNeighbour.removeLast();

                    // The neighbour leaves this structure. If it may stay unmapped it is ignored;
                    // otherwise the atom it was reached from is recorded as a border.
                    if (isOutWardConnection(projInnerNeighbour, projAtom, crit)) {
                        if (searcher.canBeNonMapped(projAtom)) {
                            continue;
                        }
                        if (ligandOnOptional) {
                            borderVec.add(projInnerNeighbour);
                        } else {
                            //TODO: logika
                            for (int k = 0; k < structureAtoms; k++) {
                                clearHGMap(vec.removeLast());
                                innerVec.removeLast();
                            }
                            toProcessExp.clear();

                            borderVec.add(innerNeighbourAtom);
                        }
                        continue;
                    }

                    //only counted if not criticalFrom any critical
                    if (getCritical(projAtom) < 0 && (searcher.countRingBonds(projAtom) <= 0 || !vec.contains(projAtom))) {
                        vec.add(projAtom);

                        innerVec.add(projInnerNeighbour);
                        structureAtoms++;
                        final int[] neighbours2 = searcher.getNeighbours(projAtom, true);
                        for (int k = 0; k < neighbours2.length; k++) {
                            // This skips the edge back to the parent, whether the parent is held
                            // as a plain optional index or as an encoded critical. When the parent
                            // is positive, the decoded form is negative and never equals a
                            // neighbour index.
                            if (neighbours2[k] != projInnerNeighbour && neighbours2[k] != (-projInnerNeighbour - 1)) {
                                toProcessExp.add(neighbours2[k]);
                                actNeighbour.add(projAtom);
                            }
                        }
                    }
                }
            }
        }
        if (optionalParts == null) {
            assert (false);
            //TODO: miért null
            initStructures();
        }
        optionalParts[crit] = vec.toArray();
        innerNeighbour[crit] = innerVec.toArray();
        borderAtoms[crit] = borderVec.toArray();
    }

    protected boolean isOutWardConnection(final int from, final int to, final int crit) {
        final int critOfTo = getCritical(to);
        if (critOfTo == crit) {
            return false;
        }

        //optional is from another
        final boolean isOptional = isHgMappable(to) && isExpansionBond(from, to);
        // The connection is outward when the target atom is not mappable to this homology, or is
        // reached by a non-expansion bond, or lies in another critical part, or is a ring atom.
        return !isOptional || (critOfTo != crit && critOfTo > -1) || searcher.countRingBonds(to) > 0;
    }

    protected boolean isExpansionBond(final int from, final int to) {


        // from may be an encoded critical (-n - 1), so it is decoded before the bond lookup. Only
        // bond type codes 1, 5 and 6 let expansion continue.
        final int type = getBondType(from < 0?-from - 1:from, to);
        switch (type) {
            case 1:
            case 6:
            case 5:
                return true;
            default: return false;
        }
    }

    /**
     * Clears homology mapping.
     * @param atom  the index of the atom
     */
    protected void clearHGMap(final int atom) {
        logger.finest("Clearing: " + atom + " for hgAtom: " + hgIndex + " on q-side:" + searcher.isQuerySide());
        //delete structure
        searcher.clearMapToHomology(atom, hgIndex);
    }

    protected boolean isHgMappable(final int atom) {
        return  searcher.getMapToHomology(atom, hgIndex);
    }

    public int getCritical(final int atom) {
        if (criticalParts == null) {
            return -1;
        }

        for (int j = 0; j < criticalParts.length; j++) {
            if (Ints.contains(criticalParts[j], atom)) {
                return j;
            }
        }

        return -1;
    }

    public int getOptional(final int atom) {
        if (optionalParts == null) {
            return -1;
        }

        for (int i = 0; i < optionalParts.length; i++) {
            if (Ints.contains(optionalParts[i], atom)) {
                return i;
            }
        }

        return -1;
    }

    protected final int[] getAllOptional(final int atom) {
        final IntVector intVector = new IntVector();
        if (optionalParts == null) {
            return intVector.toArray();
        }

        for (int i = 0; i < optionalParts.length; i++) {
            if (Ints.contains(optionalParts[i], atom)) {
                intVector.add(i);
            }
        }

        return intVector.toArray();
    }

    private int[] getCriticalIndexes(final int atom) {
        if (criticalParts == null) {
            return EmptyArrays.INT;
        }

        final IntVector intVector = new IntVector();
        for (int i = 0; i < criticalParts.length; i++) {
            if (Ints.contains(criticalParts[i], atom)) {
                intVector.add(i);
            }
        }

        return intVector.toArray();
    }

    public void buildUpStructures() {
        findCriticals();
        // In lazy mode, parts are found here but expansion waits until add() receives the first
        // atom.
        if (!lazyInit) {

            initStructures();
            if (criticalParts != null) {
                for (int i = 0; i < criticalParts.length; i++) {
                    expandCritical(i);
                }
            }
            // Any mapping to this homology outside every critical and optional part is dropped
            // after expansion.
            clearNonCriticalMappings();
        }
    }

    private void clearNonCriticalMappings() {
        for (int i = 0; i < searcher.getAtomCountMatched(); i++) {
            if (searcher.getMapToHomology(i, hgIndex) && getCritical(i) < 0 && getOptional(i) < 0) {
                clearHGMap(i);
            }
        }
    }

    private void initStructures() {
        if (criticalParts == null) {
            return;
        }

        // Arrays are sized to the current number of critical parts, and any earlier expansion is
        // discarded. This must follow every addNewCritical and precede expandCritical.
        optionalParts = new int[criticalParts.length][0];
        innerNeighbour = new int[criticalParts.length][0];
        borderAtoms = new int[criticalParts.length][0];
    }

    public void add(final int added) {
        /*
         Only structures that lead directly to a target atom(later) are handled.
         added since buildUp is not allowed.
        */
        if (lazyInit && atomsAdded <= 0) {
            /* First atom detected for hg */
            int crit = 0;
            // The assignment inside the condition runs only when criticalParts is non-null. An
            // atom outside every known critical becomes a new single-atom critical, which replaces
            // any earlier parts.
            if (criticalParts == null || (crit = getCritical(added)) <= -1) {
                criticalParts = new int[1][1];
                criticalParts[0][0] = added;
                initStructures();
                crit = 0;
            }
            expandCritical(crit);
            //checking for too many border atoms
            if (!checkBorderAtomsCount(crit) || !checkStage(crit, PropertyCheckingStage.EXPANSION)) {
                clearHGMap(added);
            } else {
                clearNonCriticalMappings();
            }
            atomsAdded = 1;
            checkHydrogenAtom(added, true);

            if (logger.isLoggable(Level.FINEST)) {
                logger.finest(" Matcher fields:\n Critical:" + Arrays.toString(criticalParts[0]) + "\nOptional:" + Arrays.toString(optionalParts[0]) + "\n");
            }

            return;
        }
        atomsAdded++;

        final int[] optional = getAllOptional(added);
        final int[] critical = getCriticalIndexes(added);

        int index = 0;
        boolean alreadyAdded = false;
        boolean pathAlreadyAdded = false;
        /* True if an optional atom of the path is already matched */
        boolean optionalAlreadyAdded = false;

        // With multiOptional set, as it is by default, an atom that lies in two criticals or two
        // optional sets makes this method throw.
        if (multiOptional && (critical.length >= 2 || optional.length >= 2)) {
            //possible problem??: all optional from all critical structures must be checked.
            throw new IllegalArgumentException("multi optional isn't handled yet.");
        }

        if (optional.length > 0) {
            /*Must be the first criticalFrom added to the set*/
            index = optional[0];
            final int[] pathToCrit = getPathToCrit(index, added);

            // Negative path entries are encoded criticals. Only optional entries are restricted to
            // this homology and checked for straight-chain neighbours.
            for (int i = 0; i < pathToCrit.length; ++i) {
                if (pathToCrit[i] > NOT_FOUND_INDEX) {
                    /*optional is included in both side chains and branches*/
                    allowOnlyHGMap(pathToCrit[i]);
                    prohibitStraightChainNeighbours(pathToCrit, i);
                }

                final int atom = (pathToCrit[i] >= 0)?pathToCrit[i]:- pathToCrit[i] - 1;
                if (searcher.isAtomAlreadyMatched(atom)) {
                    pathAlreadyAdded = true;
                    if (pathToCrit[i] > -1) {
                        /*there was at least one optional atom from the chain in the path*/
                        optionalAlreadyAdded = true;
                    }
                }
            }
            if (!optionalAlreadyAdded && !ligandOnOptional) {
                final int[] optionalSubtree = getOptionalSubtree(index, added);
                for (int j = 0; j < optionalSubtree.length; ++j) {
                    allowOnlyHGMap(optionalSubtree[j]);
                }
            }
            if (!checkStage(optional[0], PropertyCheckingStage.ADD)) {
                clearCriticalAndOptional(optional[0]);
            }
        } else {
            /* !pathAlreadyAdded: impossible. First side chain is on optional. */
            index = critical[0];
        }

        if(!pathAlreadyAdded) {
            /* See if an atom of the structure was added(one criticalFrom for all same structures). */
            outer:
            for (int i = 0; i < criticalParts[index].length; i++) {
                allowOnlyHGMap(criticalParts[index][i]);
                if (searcher.isAtomAlreadyMatched(criticalParts[index][i])) {
                    alreadyAdded = true;
                    break outer;
                }
            }
        }


        // This is the first atom of the structure. Unless neighbouringCritical is set, every other
        // critical part and its optionals are unmapped.
        if (!pathAlreadyAdded && !alreadyAdded && !neighbouringCritical) {
            // not including any atom of the structure. Allowing none of the other criticalsParts.
            for (int i = 0; i < criticalParts.length; i++) {
                if (i != index) {
                    clearCriticalAndOptional(i);
                }
            }
        }
    }

    /**
     * Checks different properties based on the chain definition
     *
     * @param crit index of the critical point to which the added atom is connected
     * @param stage the stage of matching
     * @return true if the structure fulfills the checked property constraints
     */
    private boolean checkStage(final int crit, final PropertyCheckingStage stage) {
        // In eager mode, properties are never checked during matching.
        if (!lazyInit) {
            return true;
        }

        final int[] matchableAtoms = getMatchableAtoms(crit);
        
        // If any matchable atom carries a cached homology type, every property check is skipped
        // and the stage passes.
        for (int atom: matchableAtoms) {
            if (searcher.getCachedHomologyType(atom, true) != -1) {
                return true;
            }
        }

        // The retry only happens for a query-side homology in a substructure search at the FINAL
        // stage. Each failed trial unmaps one terminal atom (one mappable and one mapped
        // neighbour) and checks again. It stops when the checks pass or no such atom is left.
        // matchableAtoms is taken once before the loop, but isHgMappable is re-read on every pass.
        final boolean mappingRemoveNeeded = queryHG
                        && searcher.getSearchOptions().getSearchType() == SearchConstants.SUBSTRUCTURE
                        && stage == PropertyCheckingStage.FINAL;
        boolean retryStructureFound = mappingRemoveNeeded;

        boolean hasFalseProperty = true; // If true the current structure doesn't fulfill one of the constraints

        for (int trial = 0; trial < 1 || (retryStructureFound && hasFalseProperty); ++trial) {
            hasFalseProperty = false;

            // The checks run in this order, and the first failure skips the rest for that trial.
            // checkCarbonCount can unmap atoms at EXPANSION, so moving it changes what the later
            // checks see.
            if (!checkBranching(crit, stage)) {
                hasFalseProperty = true;
            } else if (!checkCarbonCount(crit, stage)) {
                hasFalseProperty = true;
            } else if (!checkDeuteriumTritiumCount(crit, stage)) {
                hasFalseProperty = true;
            } else if (!checkTextNote(crit, stage)) {
                hasFalseProperty = true;
            }

            if (retryStructureFound && hasFalseProperty) {
                boolean altered = false;
                for (int atom: matchableAtoms) {
                    if (isHgMappable(atom)
                            && getHgMappableNeighbours(atom).length == 1
                            && getMappedNeighbourAtoms(atom).length == 1) {
                        clearHGMap(atom);
                        altered = true;
                        break; // TODO Should restart for loop (this loop can alter the outer loop structure).
                    }
                }
                if (!altered) {
                    retryStructureFound = false;
                }
            }
        }

        return !hasFalseProperty;
    }

    private boolean checkTextNote(int crit, PropertyCheckingStage stage) {
        if (stage == PropertyCheckingStage.FINAL
            && !HomologyPropertyChecker.isTextNoteOK(homologyProperties, this, crit)) {
            return false;
        }
        return true;
    }

    private boolean checkDeuteriumTritiumCount(int crit, PropertyCheckingStage stage) {
        if (homologyProperties.getNumberOfDeuteriums() == null && homologyProperties.getNumberOfTritiums() == null) {
            return true;
        }

        // FINAL and the EXPANSION/PROHIBIT stages call the same checker with a different last
        // flag. The ADD stage does no deuterium/tritium check.
        if (stage == PropertyCheckingStage.FINAL &&
            !HomologyPropertyChecker.isDTCountOK(homologyProperties, this, crit, false)) {
            return false;
        }

        if (( (stage == PropertyCheckingStage.EXPANSION) || (stage == PropertyCheckingStage.PROHIBIT) ) &&
            !HomologyPropertyChecker.isDTCountOK(homologyProperties, this, crit, true)) {
            return false;
        }
        
        return true;
    }

    /**
     * Checks if calculated branching type fulfills requirements. Only happens on final
     * cases or non fulfilled rule types.
     *
     * @param crit critical point belonging to the chain
     * @param stage rule checking phase
     * @return true if branching type is correct or not checked
     */
    private boolean checkBranching(int crit, PropertyCheckingStage stage) {
        // This runs only when a branching property was given. It applies at FINAL, or at every
        // stage when BRANCHED is requested.
        if (latterBranchingCheck && (
                stage == PropertyCheckingStage.FINAL 
                || homologyProperties.getBranching() == HomologyProperties.BranchingType.BRANCHED)
                && !HomologyPropertyChecker.isBranchingOK(homologyProperties, this, crit)
        ) {
            return false;
        }
        return true;
    }

    private boolean checkCarbonCount(final int crit, final PropertyCheckingStage stage) {
        if (homologyProperties.getNumberOfCarbonAtoms() == null) {
            return true;
        }

        final int[] matchableAtoms = getMatchableAtoms(crit);
        final IntRange carbonRange = homologyProperties.getNumberOfCarbonAtoms();
        // This quick reject counts every mappable atom, not only carbons. With a minimum of 4 and
        // 3 mappable atoms it fails at any stage.
        if (carbonRange.min() > matchableAtoms.length) {
            return false;
        }

        if (stage == PropertyCheckingStage.FINAL
            && !HomologyPropertyChecker.isSizeOK(homologyProperties, this, crit)) {
            return false;
        }

        // The path length includes the encoded critical at its end, so it equals the distance plus
        // one. With a maximum of 3, an atom with path [9, 8, 7, -3] (length 4) is unmapped.
        if (stage == PropertyCheckingStage.EXPANSION) {
            /* clear all atom that is too far from critical */
            final int maxCarbon = carbonRange.max();
            for (int matchableAtom : matchableAtoms) {
                final int[] pathToCrit = getPathToCrit(crit, matchableAtom);
                if (pathToCrit.length > maxCarbon) {
                    clearHGMap(matchableAtom);
                }
            }
        }

        // Only atoms already matched with atomic number 6 count toward the upper bound here.
        if (stage == PropertyCheckingStage.ADD) {
            int carbonCount = 0;
            for (int matchableAtom : matchableAtoms) {
                if (searcher.isAtomAlreadyMatched(matchableAtom) && getAtNoOfAtom(matchableAtom) == 6) {
                    ++carbonCount;
                }
            }
            if (carbonCount > carbonRange.max()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the atoms in the structure connected on the given optional, so that it can be possibly matched.
     * @param crit index of the critical part
     */
    public int[] getMatchableAtoms(final int crit) {
        final IntVector intVector = new IntVector();
        for (int atom : criticalParts[crit]) {
            if (isHgMappable(atom)) {
                intVector.add(atom);
            }
        }
        for (int atom: optionalParts[crit]) {
            if (isHgMappable(atom)) {
                intVector.add(atom);
            }
        }

        return intVector.toArray();
    }

    public int getQuantityOfAtomType(final int crit, final int atomType) {
        final int[] matchableAtoms = getMatchableAtoms(crit);
        int count = 0;
        for (int i = 0; i < matchableAtoms.length; ++i) {
            if (searcher.getAtomTypeMatched(matchableAtoms[i], true) == atomType) {
                ++count;
            }
        }
        return count;
    }

    public int getQuantityOfBonds(final int crit, final int bondType) {
        int result = 0;
        final int[] atoms = getMatchableAtoms(crit);
        for (int i = 0; i < atoms.length; ++i) {
            final int[] neigh = getHgMappableNeighbours(atoms[i]);
            for (int j = 0; j < neigh.length; ++j) {
                // Counting only toward the higher index visits each bond once, not from both ends.
                if (neigh[j] > atoms[i] && getBondType(neigh[j], atoms[i]) == bondType) {
                    ++result;
                }
            }
        }
        result += HomologyConversionUtil.getAdditionalBondsFromAromatic(crit, bondType, this);
        return result;
    }

    public int getAtNoOfAtom(final int atom) {
        return searcher.getAtomTypeMatched(atom, true);
    }

    public int getIsotopeOfAtom(final int atom) {
        return searcher.getIsotopeMatched(atom, true);
    }

    /**
     * Prohibits straight chain mapping on ligand browse.
     * @param path the path to the critical
     * @param offset the position of the current atom in the path
     */
    private void prohibitStraightChainNeighbours(final int[] path, final int offset) {
        // A path through an atom with a cached homology type is left unconstrained.
        for (int atom: path) {
            final int realAtom = (atom < 0)?-atom - 1:atom;
            if (searcher.getCachedHomologyType(realAtom, true) != -1) {
                return;
            }
        }
        if (latterBranchingCheck && homologyProperties.getBranching() == HomologyProperties.BranchingType.STRAIGHT) {
            // Offset 0 is the added atom and the last entry is the critical, so only interior path
            // atoms are constrained.
            if (offset <= 0 || offset >= path.length - 1) {
                return;
            }
            final int atom = path[offset];
            /* critical index */
            final int neigh = (path[offset + 1] < 0)?-path[offset + 1] - 1:path[offset + 1];
            /* outer neighbour index */
            final int neigh2 = path[offset - 1];
            // For STRAIGHT chains, any other mappable neighbour of an interior atom is prohibited,
            // so the matched chain cannot branch there.
            for (int neighbour: getHgMappableNeighbours(atom)) {
                /* any further neighbour would make the chain branched */
                if (neighbour != neigh && neighbour != neigh2) {
                    prohibitMatching(neighbour);
                }
            }
        }
    }
    
    /**
     * Checks the matching of a Hydrogen atom
     * @param added index of atom
     * @param linker flag that indicates an atom linking between different substructures
     * @return true if atom is OK (when it should be matched)
     */
    boolean checkHydrogenAtom(final int added, final boolean linker) {
        // Atomic number 1 is hydrogen. It stays mapped only with exactly one bond and a base atom
        // that is mappable to this homology. As a linker, its base is restricted to this homology.
        if (searcher.getAtomTypeMatched(added, true) == 1) {
            if (searcher.getBondCount(added, true) != 1) {
                clearHGMap(added);
                return false;
            }
            final int base = searcher.getNeighAtomMatched(added, 0);
            if (!isHgMappable(base)) {
                clearHGMap(added);
                return false;
            }
            if (linker) {
                allowOnlyHGMap(base);
            }
        }
        return true;
    }

    boolean isCachedHomologyMatching(final int added) {
        final int cachedHomologyType = searcher.getCachedHomologyType(added, true);
        if (cachedHomologyType == -1) {
            return false;
        }
        else if (areHomologyTypeIndexesMatching(
            searcher.getSearchOptions().getHomologyBroadTranslation(),
            searcher.getSearchOptions().getHomologyNarrowTranslation(),
            queryHG?cachedHomologyType:getHomologyType(),
            queryHG?getHomologyType():cachedHomologyType)
        ) {
            return true;
        }
        return false;
    }

    void clearCriticalAndOptional(final int crit) {
        for (int i = 0; i < criticalParts[crit].length;  ++i) {
            clearHGMap(criticalParts[crit][i]);
        }
        for (int i = 0; i < optionalParts[crit].length; ++i) {
            clearHGMap(optionalParts[crit][i]);
        }
    }

    /**
     * Clears all homology mappings except this and homology atoms (from both side)
     * @param atom the index of the atom
     */
    protected void allowOnlyHGMap(final int atom) {
        // Homology atoms of either side keep all their mappings. For any other atom, the mapping
        // to every index except hgIndex is cleared, up to the other side's atom count.
        if (searcher.isOtherAtomHomology(atom)) {
            return;
        }
        int i = 0;
        while (i < hgIndex) {
            searcher.clearMapToHomology(atom, i);
            ++i;
        }
        i = hgIndex + 1;
        final int atomCount = searcher.getAtomCount(false);
        while (i < atomCount) {
            searcher.clearMapToHomology(atom, i);
            ++i;
        }
    }

    private boolean checkBorderAtomsCount(final int crit) {
        //#of hg-s bondok > #border atoms
        final int homologyBondCount = searcher.getBondCount(hgIndex, false);
        // The target side passes early when the homology has at least as many bonds as borders.
        // The query side without ligandOnOptional fails early when it has more bonds than borders.
        // Only the target side can fail on the branch count.
        if (homologyBondCount >= borderAtoms[crit].length && !searcher.isQuerySide()) {
            return true;
        } else if (homologyBondCount > borderAtoms[crit].length && searcher.isQuerySide() && !ligandOnOptional) {
            return false;
        }

        /* Count the distinct branches leaving the critical part */
        final int[][] connectedByOptional = new int[borderAtoms[crit].length][];
        for (int i = 0; i < borderAtoms[crit].length; ++i) {
            connectedByOptional[i] = getPathToCrit(crit, borderAtoms[crit][i]);
        }
        int branchCount = 0;
        for (int i = 0; i < connectedByOptional.length; ++i) {
            if (connectedByOptional[i].length == 1) {
                ++branchCount;
                continue;
            }

            for (int j = 0; j < i; ++j) {
                final int it1len = connectedByOptional[i].length;
                final int it2len = connectedByOptional[j].length;
                // last element
                if (it2len == 1) {
                    continue;
                }
                //last-1 element
                if (connectedByOptional[j][it2len - 2] == connectedByOptional[i][it1len - 2]) {
                    --branchCount;
                    break;
                }
            }
            ++branchCount;
        }
        if (branchCount > homologyBondCount && !searcher.isQuerySide()) {
            return false;
        }
        return true;
    }

    public void prohibitMatching(final int atom) {
        if (criticalParts == null) {
            clearHGMap(atom);
            return;
        }
        final int[] critical = getCriticalIndexes(atom);
        final int[] optional = getAllOptional(atom);
        if (multiOptional && (critical.length >= 2 || optional.length >= 2)) {
            throw new IllegalArgumentException("Not defined for multioptional.!");
        }
        // A critical atom takes its whole structure with it. An optional atom takes only the
        // subtree hanging below it. An atom in neither part changes nothing.
        if (critical.length > 0) {
            for (final int i: critical) {
                clearCriticalAndOptional(i);
            }
        } else if (optional.length > 0) {
            final int[] toBeDeleted = getOptionalSubtree(optional[0], atom);
            for (int i = 0; i < toBeDeleted.length; ++i) {
                clearHGMap(toBeDeleted[i]);
            }
            // Without ligandOnOptional, the first optional next to the critical (path[length - 2])
            // is also prohibited, which clears the whole branch from the critical outward.
            if (!ligandOnOptional) {
                final int[] path = getPathToCrit(optional[0], atom);
                if (path.length > 2) {
                    /* Clearing side chain of the neighbour of the critical */
                    prohibitMatching(path[path.length - 2]);
                    /*
                     TODO: lemegy a legalsó ág, kézi függvény call kéne
                      itt a határatomokra is néz, ellenőrizni kéne h még mindmegmaradtak-e
                     TODO: ha strcuttura availiable tehát most lenne abeillesztés.
                    */
                }
            }
            // Removing atoms can break a property. In that case the whole structure is unmapped.
            if (!checkStage(optional[0], PropertyCheckingStage.PROHIBIT)) {
                // pattern clear
                clearCriticalAndOptional(optional[0]);
            }
        }

        return;
    }

    public void removeFromHit(final int real) {
        atomsAdded--;
        // In lazy mode, removing the last atom discards the structure so the next add rebuilds it.
        if (atomsAdded == 0 && lazyInit) {
            clearStructures();
        }
    }

    protected void clearStructures() {
        criticalParts = null;
        optionalParts = null;
        innerNeighbour = null;
        borderAtoms = null;
    }

    public int[] getHgMappableNeighbours(final int atom) {
        final int[] neigh = searcher.getNeighbours(atom, true);
        final IntVector vec = new IntVector();
        for (final int element : neigh) {
            if (isHgMappable(element)) {
                vec.add(element);
            }
        }
        return vec.toArray();
    }

    public int[] getNeighbours(final int atom) {
        return searcher.getNeighbours(atom, true);
    }

    private int[] getMappedNeighbourAtoms(final int atom) {
        final int[] homolNeighboursTarget = searcher.getNeighbours(hgIndex, false);
        final int[] allNeighboursQuery = searcher.getNeighbours(atom, true);

        final IntVector vec = new IntVector();
        out:
        for (final int crAtomIndex: allNeighboursQuery) {
            for (final int hgAtomIndex: homolNeighboursTarget) {
                // Each neighbour is collected once: either it maps to a neighbour of the homology
                // atom on the other side, or it is mappable to this homology.
                if (searcher.getMapToHomology(crAtomIndex, hgAtomIndex)) {
                    vec.add(crAtomIndex);
                    continue out;
                }
            }
            if (isHgMappable(crAtomIndex)) {
                vec.add(crAtomIndex);
            }
        }
        return vec.toArray();
    }

    protected int getBondType(final int atom1, final int atom2) {
        return searcher.getBTypeBetweenAtomsMatched(atom1, atom2);
    }

    /**
     * Returns the path to the proper critical from the given optional. The critical is included at the end.
     * If we are travelling in the path from a side chain the atom number in the stack is -atom_number - 1.
     * @param crit To get the critical from which the path is included.
     * @param opt  The atom from which the path starts.
     */
    protected int[] getPathToCrit(final int crit, final int opt) {
        //negative indexed optionals in the string are added only from a side chain.
        final IntVector intVector = new IntVector();
        int atom = opt;
        intVector.add(atom);
        while (atom > NOT_FOUND_INDEX) {
            int inID = Ints.indexOf(optionalParts[crit], atom);
            if (inID > NOT_FOUND_INDEX) {
                atom = innerNeighbour[crit][inID];
                intVector.add(atom);
            } else {
                atom = -1;
            }
        }
        return intVector.toArray();
    }

    /**
     * Returns the optional part of the structure rooted by the optional atom,
     * which is the entrance of the substructure, connected on the given critical atom
     * @param crit the index of the critical part
     * @param toDrop the root atom of the subtree
     * @return the atoms of the subtree
     */
    private int[] getOptionalSubtree(final int crit, final int toDrop) {
        final IntVector result = new IntVector();

        /* Traversing structure which given to be dropped */

        final IntVector toProcessExp = new IntVector();
        toProcessExp.add(toDrop);

        while (toProcessExp.size() > 0) {
            final int toProcess = toProcessExp.removeLast();
            result.add(toProcess);

            final int[] neighbours = searcher.getNeighbours(toProcess, true);
            for (int i = 0; i < neighbours.length; i++) {
                // Children are atoms whose recorded inner neighbour is the current atom. Atoms
                // already unmapped from this homology, and anything below them, are not collected.
                if (getInnerNeighbour(crit, neighbours[i]) == toProcess && searcher.getMapToHomology(neighbours[i], hgIndex)) {
                    toProcessExp.add(neighbours[i]);
                }
            }
        }
        return result.toArray();
    }

    /**
     * Gets the inner neighbour of the optional. This is on which it was added to the structure.
     * If the criticalFrom is wanted just invert the return value. Integer.MIN_VALUE is returned if the optional
     * doesn't belong to the given optionalParts.
     * @param crit - the given criticalFrom part of which the inner neighbour is needed.
     * @param opt  - for which optional
     * @return int - The index of the inner neihbour of the optional.
     */
    private int getInnerNeighbour(final int crit, final int opt) {
        final int pos = Ints.indexOf(optionalParts[crit], opt);
        if (pos == -1) {
            // The sentinel cannot be -1, because -1 is a valid encoded critical (atom 0).
            return Integer.MIN_VALUE;
        }
        return innerNeighbour[crit][pos];
    }

    /**
     * Appends a new critical part.
     * @param crAtoms array of <code>int</code> critical atoms
     */
    protected void addNewCritical(final int[] crAtoms) {
        // Only criticalParts grows here. The per-part arrays keep their old length until
        // initStructures runs.
        if (null == criticalParts) {
            criticalParts = new int[1][];
            criticalParts[0] = crAtoms;
        } else {
            final int[][] newArray = new int[criticalParts.length + 1][];
            for (int crit = 0; crit < criticalParts.length; ++crit) {
                newArray[crit] = criticalParts[crit];
            }
            newArray[newArray.length - 1] = crAtoms;
            criticalParts = newArray;
        }

    }

    /**
     * Checks that an atom contains an incident bond of
     * aromatic bond type. If <code>includeOthers</code>
     * is <code>true</code>, some further bond types
     * also cause positive result.
     * @param atom molecular atom index
     * @param includeOthers <code>true</code> if the further
     * bond types should cause also positive result
     * @return <code>true</code> if an incident bond has
     * one of the accepted bond types
     */
    boolean hasAromaticBond(final int atom, final boolean includeOthers) {
        final int bondCount = searcher.getBondCount(atom, true);
        boolean hasAromBond = false;
        for (int index = 0; index < bondCount; index++) {
            // Code 4 always counts. Codes 6, 7 and 0 count only with includeOthers.
            final int btypeAtom = searcher.getBondType(atom, index, true);
            if (btypeAtom == 4
                || (includeOthers &&
                   (btypeAtom == 6
                    || btypeAtom == 7
                    || btypeAtom == 0))) {
                hasAromBond = true;
            }
        }
        return hasAromBond;
    }

    /**
     * Checks that an atom contains an incident bond of
     * double bond type.
     * @param atom molecular atom index
     * @param matchedSide the side flag passed to the searcher
     * @return <code>true</code> if an incident bond has
     * double bond type
     */
    boolean hasDoubleBond(final int atom, final boolean matchedSide) {
        final int bondCount = searcher.getBondCount(atom, matchedSide);
        for (int index = 0; index < bondCount; index++) {
            if (searcher.getBondType(atom, index, matchedSide) == 2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks that an atom contains an incident bond of
     * triple bond type.
     * @param atom molecular atom index
     * @param matchedSide the side flag passed to the searcher
     * @return <code>true</code> if an incident bond has
     * triple bond type
     */
    boolean hasTripleBond(final int atom, final boolean matchedSide) {
        final int bondCount = searcher.getBondCount(atom, matchedSide);
        for (int index = 0; index < bondCount; index++) {
            if (searcher.getBondType(atom, index, matchedSide) == 3) {
                return true;
            }
        }
        return false;
    }

    public void setCompleteHG(final boolean completeHG) {
        // init() runs only on an actual change of the flag.
        if (completeHG != this.completeHG) {
            this.completeHG = completeHG;
            init();
        }
    }

    /**
     * Initialization code to be executed when changing matching type
     */
    protected void init() {}

    public boolean getCompleteHG() {
        return completeHG;
    }

    public int getNumberOfCriticalParts() {
        return (criticalParts == null)?0:criticalParts.length;
    }

    public int getCriticalAtom(final int crit, final int atom) {
        if (criticalParts != null && criticalParts.length > crit && criticalParts[crit].length > atom) {
            return criticalParts[crit][atom];
        } else {
            return -1;
        }
    }

    /**
     * Returns the possible attach atoms and their neighbours which cannot map to the corresponding homology atom.
     * @return [][], where the first array holds the attach atoms and the second their outer neighbours
     */
    public int[][] getPossibleBorderAtoms(final int crit) {
        // Returns null when there are no parts or the first atom of this critical is not mappable.
        if (criticalParts != null && criticalParts.length > crit && criticalParts[crit].length != 0 && isHgMappable(criticalParts[crit][0])) {
            final int[] borders;
            // With ligandOnOptional, the candidates are the first critical atom and all optionals.
            // Otherwise they are the recorded borders, plus critical atoms whose direct optional
            // neighbour is no longer mappable.
            if (ligandOnOptional) {
                borders = new int[optionalParts[crit].length + 1];
                borders[0] = criticalParts[crit][0];
                System.arraycopy(optionalParts[crit], 0, borders, 1, borders.length - 1);
            } else {
                borders = new int[borderAtoms[crit].length];
                System.arraycopy(borderAtoms[crit], 0, borders, 0, borders.length);
            }

            final IntVector border = new IntVector();
            final IntVector bonds = new IntVector();
            if (!ligandOnOptional) {
                for (int i = 0; i < innerNeighbour[crit].length; ++i) {
                    if (innerNeighbour[crit][i] < 0 && !isHgMappable(optionalParts[crit][i])) {
                        border.add(-innerNeighbour[crit][i] - 1);
                        bonds.add(optionalParts[crit][i]);
                    }
                }
            }
            // Sorting places equal entries next to each other so lastAtom can skip repeats.
            Arrays.sort(borders);
            int lastAtom = -1;
            for (int i = 0; i < borders.length; ++i) {
                int borderAtom = borders[i];
                final int atom = (borderAtom < 0)?-borderAtom - 1:borderAtom;
                final int[] neighbours = searcher.getNeighbours(atom, true);
                if (atom == lastAtom || !isHgMappable(atom)) {
                    continue;
                }
                for (int j = 0; j < neighbours.length; ++j) {
                    if (!isHgMappable(neighbours[j])) {
                        border.add(atom);
                        bonds.add(neighbours[j]);
                    }
                }
                lastAtom = atom;
            }
            return new int[][] {border.toArray(), bonds.toArray()};
        }
        return null;
    }

    public boolean hasLigandOnOptional() {
        return ligandOnOptional;
    }

    /**
     * Checking for fulfilled constraints on the first mappable critical point.
     * This includes every path that lead to the critical to be included.
     * todo valamit kéne csinálni a genmatchestest doubleningjaival(target side)
     * @return boolean true if everything isfine
     */
    public boolean finalCheck() {
        if (criticalParts == null) {
            return true;
        }

        // Only the first critical whose first atom is still mappable is checked; any later ones
        // are not.
        for (int j = 0; j < criticalParts.length; j++) {
            final int[] crit = criticalParts[j];
            if (isHgMappable(crit[0])) {
                return checkStage(j, PropertyCheckingStage.FINAL);
            }
        }
        return true;
    }

    public int[] getAttachAtoms(final int crit) {
        return getPossibleBorderAtoms(crit)[0];
    }

    public static final boolean isAcceptedCarbonicAtomType(int atomType) {
        // Carbon (6), hydrogen (1) and the ANY atom type are accepted.
        return atomType == 6
               || atomType == 1
               || atomType == MolAtom.ANY;
    }
    
    public static final boolean isAcceptedHeteroAtomType(int atomType) {
        return !(PeriodicSystem.isAlkaliMetal(atomType) || PeriodicSystem.isNobleGas(atomType));
    }

    /**
     * True if
     * superset comes from query definition and subset comes from target molecule
     * @param first the first matcher
     * @param second the second matcher
     * @param atomHomologyTargetSetting translation option of the target side
     * @param atomHomologyQuerySetting translation option of the query side
     * @return true if the homology types match
     */
    public static boolean isHomologyOnHomologyMatching(
        HomologyMatcher first, HomologyMatcher second,
        HomologyTranslationOption atomHomologyTargetSetting,
        HomologyTranslationOption atomHomologyQuerySetting
    ) {
        return areHomologyTypeIndexesMatching(
            atomHomologyTargetSetting, atomHomologyQuerySetting, first.homologyType, second.homologyType
        );
    }

    public static boolean areHomologyTypeIndexesMatching(
        HomologyTranslationOption atomHomologyTargetSetting,
        HomologyTranslationOption atomHomologyQuerySetting,
        int firstType,
        int secondType
    ) {
        if (firstType == secondType) {
            return true;
        }
        // superset comes from query definition and subset comes from target molecule
        if ((atomHomologyTargetSetting == HomologyTranslationOption.ALL)) {
            if (areInSubSetRelation(secondType, firstType)) {
                return true;
            }
        }
        if (atomHomologyQuerySetting == HomologyTranslationOption.ALL) {
            if (areInSubSetRelation(firstType, secondType)) {
                return true;
            }
        }
        return false;
    }

    private static boolean areInSubSetRelation(int subsetType, int supersetType) {
        return compatibilityMap[subsetType][supersetType];
    }

    public final int getHomologyType() {
        return homologyType;
    }
}
