package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.core.calculations.BondClassifier;
import beldetia.core.calculations.RingClassifier;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.searchmap.BitSetSearchMap;
import beldetia.sss.search.searchmap.SearchMap;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;

/**
 * Substructure, full, full fragment and duplicate search of a query molecule in a target molecule.
 * <p>
 * The query and the target are both converted to an internal graph: atoms (and, depending on the
 * {@link HydrogenInitMode}, hydrogens as nodes), bond slots (each bond once per end atom) and per-atom
 * property arrays. The query is held by a second instance of the same class, {@link #queryData}; in it the
 * property arrays hold the query constraints, in the target searcher the actual values. A search map of
 * query atoms x target atoms is filled by atom comparison and refined, then a backtracking search assigns the
 * query atoms one by one. Hits are returned in SEARCHER_INPUT numbering; an implicit hydrogen of the target
 * heavy atom k is given as -k ({@link Integer#MIN_VALUE} for atom 0).
 */
public class StructureSearch extends ExtendedSearcherBase {

    /**
     * How hydrogens become nodes of the internal graph.
     */
    public enum HydrogenInitMode {
        /** The atoms of the molecule as they are: explicit hydrogens are nodes, implicit ones are not. */
        INITMODE_EXPLICIT,
        /** Plain explicit hydrogens are counted on their heavy atom; only special hydrogens are nodes. */
        INITMODE_SPECIAL_HYDROGENS_ONLY,
        /** Explicit hydrogens are nodes and the implicit hydrogens are added as nodes too. */
        INITMODE_ALL_HYDROGENS
    }

    /** H count relation: equal. */
    static final int RELATION_EQUAL = 61;
    /** H count relation: at least. */
    static final int RELATION_AT_LEAST = 62;
    /** Generic atom names handled by {@link #getSpecialPseudoIndex(String)}. */
    private static final String[] SPECIAL_ATOMS = {"A", "AH", "Q", "QH", "M", "MH", "X", "XH"};
    /** Set while the twin of a new searcher is created, so that the twin gets no twin. */
    private static final ThreadLocal<Boolean> CREATING_TWIN = new ThreadLocal<Boolean>();

    // ---- molecules, layers, index maps ----

    /** The molecule this searcher holds (target, or query in the twin); rearranged after initialization. */
    Molecule molecule;
    /** The target molecule in SEARCHER_INPUT numbering. */
    Molecule targetMolecule;
    /** The layers of the molecule this searcher holds. */
    MolStack molStack;
    /** The query twin: a searcher of the same class holding the query's internal data. */
    StructureSearch queryData;
    /** True in the query twin. */
    boolean _IAmTheQuery = false;
    /** Atoms in ATOM_REARRANGED numbering. */
    MolAtom[] atoms;
    /** Internal index to ATOM_REARRANGED index; -1 for hydrogens added as nodes. */
    int[] origAtomIndexes;
    /** ATOM_REARRANGED index to internal index; -1 for atoms that are not nodes. */
    int[] idxAtomInMatomArray;
    /** Per internal atom: the atomic number, -1 for hydrogens added as nodes. */
    int[] atomCodes;
    /** ATOM_REARRANGED index to SEARCHER_INPUT index of the query (set in the twin). */
    int[] queryRearrangedToOrig;
    /** Maps SEARCH_INTERNAL indexes to ATOM_REARRANGED indexes. */
    MolStack.MolStackMapper innerToRearrangedMapper;
    /** Maps ATOM_REARRANGED indexes to SEARCH_INTERNAL indexes. */
    MolStack.MolStackMapper rearrangedToInnerMapper;

    // ---- internal graph ----

    /** Atomic and mass numbers of the internal atoms. */
    SearchData searchGraph;
    /** Number of internal atoms of this searcher. */
    int strAtoms;
    /** Number of internal atoms of the query. */
    int queryAtomCount;
    /** Number of bond slots of each internal atom. */
    int[] bondCounts;
    /** First bond slot of each internal atom, -1 if it has none. */
    int[] bondOffsets;
    /** Neighbour atom of each bond slot. */
    int[] bondToAtoms;
    /** Owner atom of each bond slot. */
    int[] bondFromAtoms;
    /** Bond type of each bond slot. */
    int[] bondTypes;
    /** Ring perception of the ATOM_REARRANGED molecule. */
    BondClassifier ringClassifier;

    // ---- per-atom properties: constraints in the twin, actual values in the target ----

    /** Charges. */
    int[] charges;
    /** Total hydrogen counts. */
    int[] hydrogenCounts;
    /** Total connection counts (X); null in the twin if there is no X query. */
    int[] connectionCounts;
    /** Aromaticity: 1 aromatic, 2 aliphatic, 3 ambiguous, 0 not given. */
    int[] aromaticityFlags;
    /** Valences (v); -1 not given, -2 ambiguous. */
    int[] valenceValues;
    /** Length of {@link #valenceValues} in use; 0 if there is none. */
    int valenceLength;
    /** Ring counts (R). */
    int[] ringCountQueries;
    /** Smallest ring sizes (r). */
    int[] ringSizeQueries;
    /** Ring bond counts (rb): a value of at least 1000 means exactly value - 1000, 4 means at least 4. */
    int[] ringBondQueries;
    /** Hydrogen count constraints (H and explicit hydrogens). */
    int[] hydrogenCountQueries;
    /** Hydrogen count relations: 61 equal, 62 at least. */
    int[] hydrogenCountRelations;
    /** Length of the hydrogen count constraints; 0 if there is none. */
    int hydrogenCountLength;
    /** Explicit connection constraints (D); null if there is none. */
    int[] explicitConnectionCounts;
    /** Substitution count constraints (s): at least 1000000 is a range, 6 means at least 6. */
    int[] substCount;
    /** Length of {@link #substCount} in use; 0 if there is none. */
    int substCountLength;
    /** True if a query atom has the unsaturated (u) property. */
    boolean hasUnSaturatedFlag;
    /** True if only the explicit hydrogens of the query constrain the hydrogen count. */
    boolean explicitHydrogensOnly;

    // ---- SMARTS ----

    /** SMARTS atom trees by ATOM_REARRANGED index. */
    SimpleNode[] smartsAtomTrees;
    /** SMARTS bond trees by bond slot. */
    SimpleNode[] smartsBondTrees;
    /** True if SMARTS trees have to be evaluated. */
    boolean attributeCheckNeeded;
    /** Set by the atom evaluation when no element or mass was matched. */
    boolean isotopeWildcard;
    /** Set when a SMARTS chirality check is left for the complete hit. */
    boolean chiralityDeferred;
    /** Hit atoms of recursive SMARTS expressions on this target. */
    HashMap<String, BitSet> bitSetCache;

    // ---- search state ----

    /** Candidate target atoms for each query atom. */
    SearchMap searchMap;
    /** Number of query atoms matched so far. */
    int depth;
    /** Matched target atom + 1 of each query atom (the next candidate while it is tried). */
    int[] idx;
    /** Chosen target neighbour of each query neighbour in {@link #testNode(int, int)} (used in the twin). */
    int[] ind;
    /** Target neighbours already used in {@link #testNode(int, int)}. */
    boolean[] usd;
    /** Length of {@link #usd}. */
    int usdLength;
    /** Set when a matched query atom lost its target. */
    boolean foundZeroLineInMap;
    /** The four neighbours of a chiral target atom, {@link Integer#MAX_VALUE} for none. */
    int[] chneib = new int[4];
    /** Set by {@link #stop()}. */
    volatile boolean stopping;
    /** Start of the current search in milliseconds. */
    long startTime;

    // ---- options and flags ----

    /** Exact query atom matching of the current options. */
    boolean optIsExactQueryAtomMatching;
    /** True for Markush searches. */
    boolean isMarkushSearch;
    /** True if hit-dependent matching is needed. */
    boolean isHitArrayNeeded;
    /** True if the target has ambiguous aromatic atoms. */
    boolean hasAmbigArom;
    /** Properties the query needs from the target. */
    InitializationIndicator initIndicator;

    // ---- matchers and comparators ----

    /** Matchers added by {@link #addMatcher(MoleculeMatcher)}. */
    List<MoleculeMatcher> extraMatchers = new ArrayList<MoleculeMatcher>();
    /** The matchers of the current search. */
    MatcherList matcherList;
    /** The comparators of the current search. */
    private final List<MolComparator> comparators = new ArrayList<MolComparator>();
    /** Polymer transformation helper, null without polymer matching. */
    PolymerMatcher polymerMatcher;

    // ---- private state ----

    private HydrogenInitMode initMode = HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY;
    private HydrogenInitMode initializedMode;
    private boolean initialized = false;
    private boolean searchStarted = false;
    private boolean exhausted = false;
    private boolean hitPending = false;
    private Molecule inputMolecule;
    private Molecule rearrangedMolecule;
    private BitSet excludedAtoms;
    private int[] collapsedHCounts;
    private boolean[][] bondMatches;
    /** Index of the bond of the owner atom behind each slot (-1 for added hydrogens). */
    private int[] slotBondIndexes;
    private int pollCounter;

    /**
     * Creates a searcher and its query twin.
     */
    public StructureSearch() {
        if (CREATING_TWIN.get() == null) {
            CREATING_TWIN.set(Boolean.TRUE);
            try {
                queryData = createTwin();
            } finally {
                CREATING_TWIN.remove();
            }
            queryData._IAmTheQuery = true;
        }
    }

    private StructureSearch createTwin() {
        try {
            Constructor<? extends StructureSearch> c = getClass().getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create the query searcher of " + getClass().getName(), e);
        }
    }

    // =====================================================================
    // query, target, options
    // =====================================================================

    /** {@inheritDoc} */
    @Override
    public void setQueryMolStack(MolStack stack) {
        reallySetQueryMolStack(stack);
    }

    /** {@inheritDoc} */
    @Override
    public void setTargetMolStack(MolStack stack) {
        reallySetTargetMolStack(stack);
    }

    /**
     * Sets the query: ensures the SEARCHER_INPUT layer and loads the query into the twin.
     *
     * @param mst the query layers
     */
    protected void reallySetQueryMolStack(MolStack mst) {
        mst.amendLayer(MolStack.LayerName.SEARCHER_INPUT);
        mst.dropLayersBelow(MolStack.LayerName.SEARCHER_INPUT);
        searchOptions.clonecopy(queryData.searchOptions);
        queryData.molStack = mst;
        queryData.setTargetWhichIsTheQuery(mst.getMol(MolStack.LayerName.SEARCHER_INPUT));
        polymerMatcher = null;
        unInitialize();
    }

    /**
     * Sets the target: ensures the SEARCHER_INPUT layer and takes its molecule.
     *
     * @param mst the target layers
     */
    protected void reallySetTargetMolStack(MolStack mst) {
        mst.amendLayer(MolStack.LayerName.SEARCHER_INPUT);
        mst.dropLayersBelow(MolStack.LayerName.SEARCHER_INPUT);
        molStack = mst;
        molecule = mst.getMol(MolStack.LayerName.SEARCHER_INPUT);
        targetMolecule = molecule;
        polymerMatcher = null;
        unInitialize();
    }

    /**
     * Loads the query into this searcher, which is the query twin of another one.
     *
     * @param query the query molecule
     */
    public void setTargetWhichIsTheQuery(Molecule query) {
        molecule = query;
        targetMolecule = query;
        _IAmTheQuery = true;
        unInitialize();
    }

    /** {@inheritDoc} */
    @Override
    public void setSearchOptions(SearchOptions sOpt) throws SearchException {
        super.setSearchOptions(sOpt);
        if (queryData != null) {
            searchOptions.clonecopy(queryData.searchOptions);
        }
        unInitialize();
    }

    /** {@inheritDoc} */
    @Override
    public void addMatcher(MoleculeMatcher matcher) {
        extraMatchers.add(matcher);
        unInitialize();
    }

    /**
     * Adds a comparator to the current search.
     *
     * @param comparator the comparator, initialized with the rearranged query and target
     */
    void addComparator(MolComparator comparator) {
        comparator.initAll(queryData.getTarget(), getTarget(), this);
        if (comparator.isUsefulForQuery() == MolComparator.USEFUL
                || comparator.isUsefulForTarget() == MolComparator.USEFUL) {
            comparators.add(comparator);
        }
    }

    /** {@inheritDoc} */
    @Override
    public Molecule getQuery() {
        if (queryData == null || queryData.molStack == null) {
            return null;
        }
        return queryData.molStack.getMol(MolStack.LayerName.SEARCHER_INPUT);
    }

    /**
     * Returns the molecule of this searcher in ATOM_REARRANGED numbering (in the twin: the query).
     *
     * @return the molecule
     */
    @Override
    public Molecule getTarget() {
        return rearrangedMolecule != null ? rearrangedMolecule : molecule;
    }

    /**
     * Returns the target to print in messages.
     *
     * @return the target molecule
     */
    protected Molecule getTargetToPrint() {
        return molecule;
    }

    /**
     * Returns the number of atoms in the SEARCHER_INPUT layer.
     *
     * @return the atom count
     */
    int getInputAtomCount() {
        return molStack.getMolSize(MolStack.LayerName.SEARCHER_INPUT);
    }

    /**
     * Returns the number of atoms in ATOM_REARRANGED numbering.
     *
     * @return the atom count
     */
    int atomCount() {
        return atoms == null ? 0 : atoms.length;
    }

    /** {@inheritDoc} */
    @Override
    public void stop() {
        stopping = true;
    }

    /**
     * Drops the initialization, so that the next search rebuilds the internal data.
     */
    void unInitialize() {
        initialized = false;
        searchStarted = false;
        hitPending = false;
    }

    /**
     * Sets how hydrogens become nodes.
     *
     * @param mode the hydrogen mode
     */
    void setInitMode(HydrogenInitMode mode) {
        initMode = mode;
    }

    // =====================================================================
    // search entry points
    // =====================================================================

    /** {@inheritDoc} */
    @Override
    public SearchHit findFirstHit() throws SearchException {
        stopping = false;
        startTime = System.currentTimeMillis();
        initSearch();
        return findFirst0();
    }

    /** {@inheritDoc} */
    @Override
    public SearchHit findNextHit() throws SearchException {
        if (!searchStarted) {
            stopping = false;
            startTime = System.currentTimeMillis();
            initSearch();
            return findFirst0();
        }
        if (exhausted) {
            return null;
        }
        return runSearch();
    }

    /**
     * Prepares a new search; called before {@link #findFirst0()}.
     *
     * @throws SearchException on error
     */
    protected void initSearch() throws SearchException {
        checkTimeLimit();
        // subclasses force the query order here; the query twin does the rearranging
        if (queryData != null) {
            queryData.searchOptions.setKeepQueryOrder(searchOptions.isKeepQueryOrder());
        }
    }

    /**
     * Starts the search: initializes what is needed, builds the search map and returns the first hit.
     *
     * @return the first hit or null
     * @throws SearchException on error
     */
    protected SearchHit findFirst0() throws SearchException {
        exhausted = false;
        hitPending = false;
        boolean ready = initialize();
        // set after initialize: a subclass's polymer transformation may uninitialize during it
        searchStarted = true;
        if (!ready) {
            exhausted = true;
            return null;
        }
        initMaps();
        while (refine()) {
            if (hasEmptyRow(0)) {
                break;
            }
        }
        if (queryAtomCount == 0 || hasEmptyRow(0)) {
            exhausted = true;
            return null;
        }
        idx = new int[queryAtomCount];
        depth = 0;
        searchMap.pushMap(0);
        return runSearch();
    }

    /**
     * Builds the internal data of the query twin and of this searcher, checks the statistics and creates
     * comparators and matchers.
     *
     * @return false if the target cannot contain the query
     * @throws SearchException on error
     */
    private boolean initialize() throws SearchException {
        selectStereoModel();
        if (searchOptions.getSearchType() == SearchConstants.DUPLICATE
                && searchOptions.getStereoSearchType() == SearchConstants.STEREO_SPECIFIC) {
            // duplicate search compares the stereo of both sides, as it compares charges and isotopes
            searchOptions.setStereoSearchType(SearchConstants.STEREO_EXACT);
        }
        selectInitMode();
        optIsExactQueryAtomMatching = searchOptions.isExactQueryAtomMatching();
        queryData.optIsExactQueryAtomMatching = optIsExactQueryAtomMatching;
        if (!initialized || initializedMode != initMode
                || !queryData.initialized || queryData.initializedMode != queryData.initMode) {
            createPolymerMatcher();
            if (!queryData.initialized || queryData.initializedMode != queryData.initMode) {
                transformPolymers(true);
                queryData.initMolecule();
                queryData.initialized = true;
                queryData.initializedMode = queryData.initMode;
            } else if (polymerMatcher != null) {
                // a new target: the new matcher learns the query the twin was built from
                polymerMatcher.setQuery(queryData.molStack.getMol(MolStack.LayerName.SEARCHER_INPUT));
                polymerMatcher.transform(true);
            }
            transformPolymers(false);
            initMolecule();
            initialized = true;
            initializedMode = initMode;
        }
        queryAtomCount = queryData.strAtoms;
        if (!preCheck()) {
            return false;
        }
        comparators.clear();
        createMolComparators();
        createMoleculeMatchers();
        Molecule qInput = queryData.molStack.getMol(MolStack.LayerName.SEARCHER_INPUT);
        for (MoleculeMatcher m : matcherList) {
            m.setQuery(qInput);
            m.setTarget(molecule);
        }
        return true;
    }

    private void createPolymerMatcher() {
        polymerMatcher = null;
        if (searchOptions.isPolymerMatching()
                && (PolymerUtil.hasPolymerSgroup(queryData.molecule) || PolymerUtil.hasPolymerSgroup(molecule))) {
            polymerMatcher = new PolymerMatcher();
            polymerMatcher.setSearchOptions(searchOptions);
        }
    }

    /**
     * Resolves the default stereo model of the options.
     */
    protected void selectStereoModel() {
        getSearchOptions().setStereoModel(SearchUtil.selectStereoModel(getSearchOptions(), false));
    }

    /**
     * Selects the hydrogen modes: plain explicit hydrogens of the query are counted on their heavy atoms;
     * the target gets all its hydrogens as nodes only if the query has hydrogen nodes or refers to hydrogens.
     * With implicit H matching disabled (2) the explicit hydrogens of both are nodes and the implicit ones are
     * not, so that an explicit hydrogen of the query matches only an explicit hydrogen of the target.
     */
    protected void selectInitMode() {
        boolean disabled = searchOptions.getImplicitHMatching() == SearchConstants.IMPLICIT_H_MATCHING_DISABLED;
        InitializationIndicator save = queryData.initIndicator;
        queryData.initIndicator = null;
        queryData.setInitMode(disabled ? HydrogenInitMode.INITMODE_EXPLICIT
                : HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY);
        queryData.initIndicator = save;
        if (disabled) {
            setInitMode(HydrogenInitMode.INITMODE_EXPLICIT);
        } else {
            setInitMode(queryNeedsHydrogenNodes() ? HydrogenInitMode.INITMODE_ALL_HYDROGENS
                    : HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY);
        }
    }

    private boolean queryNeedsHydrogenNodes() {
        Molecule q = queryData.molecule;
        if (q == null) {
            return false;
        }
        for (int i = 0; i < q.getAtomCount(); i++) {
            MolAtom a = q.getAtom(i);
            String qs = a.getQuerystr();
            if (qs != null && (SmartsAtomMatcher.containsHydrogenReference(qs) || "H".equals(qs)
                    || "[H]".equals(qs))) {
                return true;
            }
            if (a.getAtno() == 1 && !isCollapsibleH(a) || a.getAtno() == 128 && contains(a.getList(), 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Transforms the polymers of the query or of the target for polymer matching.
     *
     * @param qry true for the query
     * @throws SearchException on error
     */
    protected void transformPolymers(boolean qry) throws SearchException {
        if (polymerMatcher == null) {
            return;
        }
        StructureSearch side = qry ? queryData : this;
        Molecule input = side.inputOf();
        if (side.molStack.isLayerDefined(MolStack.LayerName.TRANSFORMED_POLYMER)
                && input == side.molStack.getMol(MolStack.LayerName.TRANSFORMED_POLYMER)) {
            // transformed by an earlier initialization: transform again the molecule that one started from
            side.molStack.deleteLayers(MolStack.LayerName.TRANSFORMED_POLYMER);
            input = side.molStack.peekMol();
        }
        if (qry) {
            polymerMatcher.setQuery(input);
        } else {
            polymerMatcher.setTarget(input);
        }
        Molecule transformed = polymerMatcher.transform(qry);
        if (transformed != null && transformed != input) {
            side.molecule = transformed;
            side.inputMolecule = null;
            side.rearrangedMolecule = null;
            side.molStack.deleteLayers(MolStack.LayerName.TRANSFORMED_POLYMER);
            side.molStack.addLayer(MolStack.LayerName.TRANSFORMED_POLYMER, transformed);
        }
    }

    /** Returns the molecule to initialize from: the given one, not its earlier rearranged copy. */
    private Molecule inputOf() {
        if (rearrangedMolecule != null && molecule == rearrangedMolecule && inputMolecule != null) {
            return inputMolecule;
        }
        return molecule;
    }

    /**
     * Early rejection before the search map is built.
     *
     * @return false if the target cannot contain the query
     */
    protected boolean preCheck() {
        return statCheck();
    }

    /**
     * Compares the atom and bond statistics of the query and the target.
     *
     * @return false if the target cannot contain the query
     */
    protected boolean statCheck() {
        if (queryData.excludedAtoms != null || excludedAtoms != null) {
            return true;
        }
        if (queryData.attributeCheckNeeded || searchOptions.getVagueBondLevel() >= SearchConstants.VAGUE_BOND_LEVEL2) {
            return AtomBondStat.compare(new AtomBondStat(queryData.getTarget()), new AtomBondStat(getTarget()),
                    searchOptions, 0);
        }
        return AtomBondStat.compare(new AtomBondStat(queryData.getTarget()), new AtomBondStat(getTarget()),
                searchOptions, 3);
    }

    /**
     * Creates the comparators: the user comparators of the options, the bracket and data S-group comparators.
     */
    protected void createMolComparators() {
        for (MolComparator c : searchOptions.getUserComparators()) {
            addComparator(c);
        }
        BracketComparator bracket = new BracketComparator();
        // duplicate search also compares the S-groups of a target whose query has none
        if (bracket.needsSgroupMatching(queryData.getTarget(), this)
                || searchOptions.getSearchType() == SearchConstants.DUPLICATE
                && bracket.needsSgroupMatching(getTarget(), this)) {
            addComparator(bracket);
            if (polymerMatcher != null) {
                polymerMatcher.setComparator(bracket);
            }
        }
        if (searchOptions.getAttachedDataMatch() != SearchConstants.ATTACHED_DATA_MATCH_IGNORE) {
            addComparator(new DataSgroupComparator(searchOptions.getAttachedDataMatch(), null));
        }
    }

    /**
     * Creates the matchers: atom type, ring atom and higher order stereo matchers and the added ones.
     */
    protected void createMoleculeMatchers() {
        matcherList = new MatcherList();
        matcherList.add(new SearchAtomTypeMatcher());
        matcherList.add(new SearchRingAtomMatcher());
        if (searchOptions.getStereoSearchType() != SearchConstants.STEREO_IGNORE) {
            matcherList.add(new HigherOrderStereoMatcher());
        }
        matcherList.addAll(extraMatchers);
        for (MoleculeMatcher m : matcherList) {
            m.setSearcher(this);
        }
    }

    // =====================================================================
    // internal graph
    // =====================================================================

    /**
     * Builds the internal graph of this searcher: rearranges the query, makes the hydrogen nodes, the bond
     * slots, the property arrays and the SMARTS trees, and adds the ATOM_REARRANGED and SEARCH_INTERNAL layers.
     *
     * @throws SearchException on error
     */
    protected void initMolecule() throws SearchException {
        Molecule input = inputOf();
        inputMolecule = input;
        molStack.deleteLayers(MolStack.LayerName.MARKUSH_SUPERGRAPH);
        molStack.deleteLayers(MolStack.LayerName.ATOM_REARRANGED);
        if (input instanceof Supergraph && ((Supergraph) input).getMolecule() == molStack.peekMol()) {
            addSupergraphLayer((Supergraph) input);
        }
        Molecule rmol = input;
        int[] newToOld = null;
        int[] oldToNew = null;
        if (_IAmTheQuery && !searchOptions.isKeepQueryOrder() && input.getAtomCount() > 1) {
            AtomRearranger rearranger = new AtomRearranger(input);
            rmol = rearranger.getRearrangedMolecule();
            if (rmol != input) {
                newToOld = rearranger.getNewToOld();
                oldToNew = rearranger.getOldToNew();
            }
        }
        int n = rmol.getAtomCount();
        if (newToOld == null) {
            queryRearrangedToOrig = identity(n);
            molStack.addLayer(MolStack.LayerName.ATOM_REARRANGED, rmol);
        } else {
            queryRearrangedToOrig = newToOld.clone();
            molStack.addLayer(MolStack.LayerName.ATOM_REARRANGED, rmol, oldToNew, newToOld);
        }
        rearrangedMolecule = rmol;
        molecule = rmol;
        atoms = new MolAtom[n];
        for (int i = 0; i < n; i++) {
            atoms[i] = rmol.getAtom(i);
        }
        initExcludedAtoms();
        buildGraph(rmol);
        molStack.addLayer(MolStack.LayerName.SEARCH_INTERNAL, null, idxAtomInMatomArray.clone(),
                origAtomIndexes.clone());
        innerToRearrangedMapper = molStack.getMapper(MolStack.LayerName.SEARCH_INTERNAL,
                MolStack.LayerName.ATOM_REARRANGED);
        rearrangedToInnerMapper = molStack.getMapper(MolStack.LayerName.ATOM_REARRANGED,
                MolStack.LayerName.SEARCH_INTERNAL);
        RingClassifier rc = _IAmTheQuery ? null : getTargetRingClassifier();
        ringClassifier = rc instanceof BondClassifier ? (BondClassifier) rc : new BondClassifier();
        ringClassifier.classify(rmol);
        bitSetCache = null;
        hasAmbigArom = false;
        if (_IAmTheQuery) {
            initQueryProperties();
            initSmarts();
        } else {
            initTargetProperties();
        }
    }

    /** Adds the layer whose atoms stand for the atoms of the Markush structure they come from. */
    private void addSupergraphLayer(Supergraph sg) {
        int[] toMarkush = new int[sg.getAtomCount()];
        int[] fromMarkush = new int[sg.getMolecule().getAtomCount()];
        Arrays.fill(fromMarkush, -1);
        for (int i = toMarkush.length - 1; i >= 0; i--) {
            toMarkush[i] = sg.getOrigAtomIndex(i);
            fromMarkush[toMarkush[i]] = i;
        }
        molStack.addLayer(MolStack.LayerName.MARKUSH_SUPERGRAPH, sg, fromMarkush, toMarkush);
    }

    private static int[] identity(int n) {
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = i;
        }
        return a;
    }

    private void initExcludedAtoms() {
        excludedAtoms = null;
        Object junk = molStack.getJunk(MolStack.HauledLabel.EXCLUDE_LIST);
        if (!(junk instanceof int[]) || !molStack.isLayerDefined(MolStack.LayerName.BASEMOLSEARCH_INPUT)) {
            return;
        }
        int[] list = (int[]) junk;
        excludedAtoms = new BitSet();
        int[] mapped = molStack.getIndexes(MolStack.LayerName.BASEMOLSEARCH_INPUT,
                MolStack.LayerName.ATOM_REARRANGED, list);
        for (int i : mapped) {
            if (i >= 0) {
                excludedAtoms.set(i);
            }
        }
    }

    /**
     * Tells whether the atom is on the exclusion list of the molecule.
     *
     * @param i atom index in ATOM_REARRANGED numbering
     * @return true if excluded
     */
    boolean isExcluded(int i) {
        return excludedAtoms != null && i >= 0 && excludedAtoms.get(i);
    }

    private int plainHLigandCount(MolAtom a) {
        int c = 0;
        for (int j = 0; j < a.getBondCount(); j++) {
            if (isCountedH(a.getLigand(j)) && !isExcluded(molecule.indexOf(a.getLigand(j)))) {
                c++;
            }
        }
        return c;
    }

    /** A plain hydrogen, or with isotope matching ignored (2) an uncharged hydrogen isotope. */
    private boolean isCountedH(MolAtom a) {
        return MoleculePropertiesUtil.isPlainH(a)
                || searchOptions.getIsotopeMatching() == SearchConstants.ISOTOPE_MATCHING_IGNORE && a.getAtno() == 1
                && a.getCharge() == 0;
    }

    /** The hydrogens that take the place of excluded heavy neighbours: the orders of the bonds to them. */
    private int excludedBondOrders(MolAtom a) {
        int c = 0;
        for (int j = 0; j < a.getBondCount(); j++) {
            MolAtom l = a.getLigand(j);
            if (!MoleculePropertiesUtil.isPlainH(l) && isExcluded(molecule.indexOf(l))) {
                c += a.getBond(j).getType() <= 3 ? a.getBond(j).getType() : 1;
            }
        }
        return c;
    }

    /** A plain explicit hydrogen with one heavy neighbour and no query features: counted, not a node. */
    private static boolean isCollapsibleH(MolAtom a) {
        if (!MoleculePropertiesUtil.isPlainH(a) || a.getBondCount() != 1 || a.getQuerystr() != null) {
            return false;
        }
        if (a.getQPropNames().length > 0 || a.getRadical() != 0) {
            return false;
        }
        return a.getLigand(0).getAtno() != 1;
    }

    private void buildGraph(Molecule m) {
        int n = atoms.length;
        boolean collapse = initMode != HydrogenInitMode.INITMODE_EXPLICIT;
        boolean addImplicit = initMode == HydrogenInitMode.INITMODE_ALL_HYDROGENS;
        idxAtomInMatomArray = new int[n];
        collapsedHCounts = new int[n];
        int count = 0;
        for (int i = 0; i < n; i++) {
            if (_IAmTheQuery && isExcluded(i)) {
                idxAtomInMatomArray[i] = -1;
            } else if (collapse && !addImplicit && isCollapsibleH(atoms[i])) {
                idxAtomInMatomArray[i] = -1;
                collapsedHCounts[m.indexOf(atoms[i].getLigand(0))]++;
            } else {
                idxAtomInMatomArray[i] = count++;
            }
        }
        int heavyNodes = count;
        int[] implicitH = new int[n];
        if (addImplicit) {
            for (int i = 0; i < n; i++) {
                if (idxAtomInMatomArray[i] >= 0 && atoms[i].getAtno() < 128) {
                    implicitH[i] = Math.max(0, atoms[i].getImplicitHcount());
                    count += implicitH[i];
                }
            }
        }
        strAtoms = count;
        origAtomIndexes = new int[count];
        atomCodes = new int[count];
        searchGraph = new SearchData();
        searchGraph.setAtomCount(count);
        int[] hOwner = new int[count];
        Arrays.fill(hOwner, -1);
        for (int i = 0; i < n; i++) {
            int k = idxAtomInMatomArray[i];
            if (k >= 0) {
                origAtomIndexes[k] = i;
                atomCodes[k] = atoms[i].getAtno();
                searchGraph.setAtno(k, atoms[i].getAtno());
                searchGraph.setMassno(k, atoms[i].getMassno());
            }
        }
        int next = heavyNodes;
        for (int i = 0; i < n; i++) {
            for (int h = 0; h < implicitH[i]; h++) {
                origAtomIndexes[next] = -1;
                atomCodes[next] = -1;
                searchGraph.setAtno(next, 1);
                searchGraph.setMassno(next, 0);
                hOwner[next] = idxAtomInMatomArray[i];
                next++;
            }
        }
        // bond slots
        bondCounts = new int[count];
        int[][] nb = new int[count][];
        int[][] nbType = new int[count][];
        int[][] nbBond = new int[count][];
        for (int k = 0; k < heavyNodes; k++) {
            MolAtom a = atoms[origAtomIndexes[k]];
            int bc = a.getBondCount();
            int[] list = new int[bc + implicitH[origAtomIndexes[k]]];
            int[] types = new int[list.length];
            int[] bix = new int[list.length];
            int c = 0;
            for (int j = 0; j < bc; j++) {
                MolBond b = a.getBond(j);
                int o = m.indexOf(b.getOtherAtom(a));
                if (o < 0 || idxAtomInMatomArray[o] < 0) {
                    continue;
                }
                list[c] = idxAtomInMatomArray[o];
                types[c] = b.getType();
                bix[c] = j;
                c++;
            }
            nb[k] = Arrays.copyOf(list, c + implicitH[origAtomIndexes[k]]);
            nbType[k] = Arrays.copyOf(types, nb[k].length);
            nbBond[k] = Arrays.copyOf(bix, nb[k].length);
            for (int x = c; x < nb[k].length; x++) {
                nbBond[k][x] = -1;
            }
        }
        int[] fill = new int[count];
        for (int k = heavyNodes; k < count; k++) {
            int owner = hOwner[k];
            int pos = nb[owner].length - implicitH[origAtomIndexes[owner]] + fill[owner]++;
            nb[owner][pos] = k;
            nbType[owner][pos] = 1;
            nb[k] = new int[]{owner};
            nbType[k] = new int[]{1};
            nbBond[k] = new int[]{-1};
        }
        int total = 0;
        for (int k = 0; k < count; k++) {
            total += nb[k].length;
        }
        bondOffsets = new int[count];
        bondToAtoms = new int[total];
        bondFromAtoms = new int[total];
        bondTypes = new int[total];
        int[] slotBondIndex = new int[total];
        int s = 0;
        int maxDeg = 0;
        for (int k = 0; k < count; k++) {
            bondCounts[k] = nb[k].length;
            bondOffsets[k] = nb[k].length == 0 ? -1 : s;
            maxDeg = Math.max(maxDeg, nb[k].length);
            for (int j = 0; j < nb[k].length; j++) {
                bondFromAtoms[s] = k;
                bondToAtoms[s] = nb[k][j];
                bondTypes[s] = nbType[k][j];
                slotBondIndex[s] = nbBond[k][j];
                s++;
            }
        }
        searchGraph.setBondCounts(bondCounts);
        ind = new int[Math.max(1, maxDeg)];
        usdLength = maxDeg + 1;
        usd = new boolean[usdLength];
        this.slotBondIndexes = slotBondIndex;
    }

    private void initQueryProperties() throws SearchException {
        int n = strAtoms;
        charges = new int[n];
        hydrogenCounts = new int[n];
        aromaticityFlags = new int[n];
        ringCountQueries = ArrayTools.createArray(n, -1);
        ringSizeQueries = ArrayTools.createArray(n, -1);
        ringBondQueries = ArrayTools.createArray(n, -1);
        hydrogenCountQueries = ArrayTools.createArray(n, -1);
        hydrogenCountRelations = new int[n];
        valenceValues = ArrayTools.createArray(n, -1);
        substCount = ArrayTools.createArray(n, -1);
        int[] xq = ArrayTools.createArray(n, -1);
        int[] dq = ArrayTools.createArray(n, -1);
        boolean hasX = false;
        boolean hasD = false;
        boolean hasH = false;
        boolean hasS = false;
        boolean hasV = false;
        hasUnSaturatedFlag = false;
        int stype = searchOptions.getSearchType();
        int hMatching = searchOptions.getImplicitHMatching();
        for (int k = 0; k < n; k++) {
            int o = origAtomIndexes[k];
            if (o < 0) {
                continue;
            }
            MolAtom a = atoms[o];
            charges[k] = a.getCharge();
            int implicit = Math.max(0, a.getImplicitHcount());
            int collapsed = collapsedHCounts[o];
            hydrogenCounts[k] = implicit + collapsed;
            int ar = a.getQueryAromaticity();
            aromaticityFlags[k] = (ar == 1 || ar == 2) ? ar : 0;
            ringCountQueries[k] = a.getQPropAsInt("R");
            ringSizeQueries[k] = a.getQPropAsInt("r");
            ringBondQueries[k] = a.getQPropAsInt("rb");
            if (ringBondQueries[k] == -2) {
                // "as drawn": exactly the ring bond count of the query atom
                ringBondQueries[k] = 1000;
                for (int j = 0; j < a.getBondCount(); j++) {
                    if (isRingBond(o, molecule.indexOf(a.getLigand(j)))) {
                        ringBondQueries[k]++;
                    }
                }
            }
            int h = a.getQPropAsInt("H");
            boolean plainAtom = a.getAtno() < 128 && a.getQuerystr() == null;
            if (h >= 0) {
                hydrogenCountQueries[k] = h;
                hydrogenCountRelations[k] = RELATION_EQUAL;
            } else if (explicitHydrogensOnly) {
                if (collapsed > 0) {
                    hydrogenCountQueries[k] = collapsed;
                    hydrogenCountRelations[k] = RELATION_AT_LEAST;
                }
            } else if (stype == SearchConstants.DUPLICATE && hMatching != SearchConstants.IMPLICIT_H_MATCHING_IGNORE
                    && plainAtom) {
                // counted as the target counts: implicit and all plain hydrogen neighbours
                hydrogenCountQueries[k] = implicit + plainHLigandCount(a) + excludedBondOrders(a);
                hydrogenCountRelations[k] = RELATION_EQUAL;
            } else if (hMatching == SearchConstants.IMPLICIT_H_MATCHING_ENABLED && plainAtom
                    && implicit + collapsed > 0) {
                hydrogenCountQueries[k] = implicit + collapsed;
                hydrogenCountRelations[k] = RELATION_AT_LEAST;
            } else if (collapsed > 0 && hMatching != SearchConstants.IMPLICIT_H_MATCHING_IGNORE) {
                hydrogenCountQueries[k] = collapsed;
                hydrogenCountRelations[k] = RELATION_AT_LEAST;
            }
            hasH |= hydrogenCountQueries[k] >= 0;
            xq[k] = a.getQPropAsInt("X");
            hasX |= xq[k] >= 0;
            dq[k] = a.getQPropAsInt("D");
            hasD |= dq[k] >= 0;
            substCount[k] = a.getQPropAsInt("s");
            if (substCount[k] == -2) {
                // "as drawn": exactly the substituent count of the query atom, as a range of width 0
                substCount[k] = 1000000 + 1000 * substituentCount(o, a);
            }
            hasS |= substCount[k] >= 0;
            valenceValues[k] = a.getValenceProp();
            if (valenceValues[k] < 0) {
                valenceValues[k] = -1;
            }
            hasV |= valenceValues[k] >= 0;
            if (a.getQPropAsInt("u") == 1) {
                hasUnSaturatedFlag = true;
            }
        }
        connectionCounts = hasX ? xq : null;
        explicitConnectionCounts = hasD ? dq : null;
        hydrogenCountLength = hasH ? n : 0;
        substCountLength = hasS ? n : 0;
        valenceLength = hasV ? n : 0;
    }

    private void initSmarts() throws SearchException {
        smartsAtomTrees = null;
        smartsBondTrees = null;
        attributeCheckNeeded = false;
        initIndicator = new InitializationIndicator();
        try {
            SmartsAtomMatcher.prepareSMARTSTrees(this);
            // SmartsBondMatcher numbers the bonds of every atom in turn; the trees are moved to the slots
            int[] realTypes = bondTypes;
            int total = 0;
            for (MolAtom a : atoms) {
                total += a.getBondCount();
            }
            bondTypes = new int[Math.max(total, realTypes.length)];
            SimpleNode[] raw = SmartsBondMatcher.prepareSMARTSTrees(this, null);
            bondTypes = realTypes;
            if (raw != null) {
                int[] start = new int[atoms.length];
                int c = 0;
                for (int i = 0; i < atoms.length; i++) {
                    start[i] = c;
                    if (atoms[i] != null && !isExcluded(i)) {
                        c += atoms[i].getBondCount();
                    }
                }
                smartsBondTrees = new SimpleNode[bondTypes.length];
                for (int s = 0; s < bondTypes.length; s++) {
                    int from = origAtomIndexes[bondFromAtoms[s]];
                    int b = slotBondIndexes[s];
                    if (from >= 0 && b >= 0 && !isExcluded(from)) {
                        smartsBondTrees[s] = raw[start[from] + b];
                    }
                }
            }
        } catch (ParseException e) {
            throw new SearchException("SMARTS parse error: " + e.getMessage(), e);
        }
        SmartsAtomMatcher.analyseTrees(this, initIndicator);
        SmartsBondMatcher.analyseTrees(this, initIndicator);
        for (int k = 0; k < strAtoms; k++) {
            int o = origAtomIndexes[k];
            if (o >= 0 && (aromaticityFlags[k] != 0)) {
                initIndicator.isAromaticityNeeded = true;
            }
        }
    }

    private void initTargetProperties() {
        int n = strAtoms;
        charges = new int[n];
        hydrogenCounts = new int[n];
        connectionCounts = new int[n];
        aromaticityFlags = new int[n];
        valenceValues = new int[n];
        ringCountQueries = new int[n];
        ringSizeQueries = new int[n];
        ringBondQueries = new int[n];
        hydrogenCountQueries = null;
        hydrogenCountRelations = null;
        hydrogenCountLength = 0;
        explicitConnectionCounts = null;
        substCount = null;
        substCountLength = 0;
        valenceLength = n;
        int[][] rings = getSSR();
        for (int k = 0; k < n; k++) {
            int o = origAtomIndexes[k];
            if (o < 0) {
                connectionCounts[k] = 1;
                valenceValues[k] = 1;
                continue;
            }
            MolAtom a = atoms[o];
            charges[k] = a.getCharge();
            int implicit = Math.max(0, a.getImplicitHcount());
            hydrogenCounts[k] = implicit + plainHLigandCount(a) + excludedBondOrders(a);
            connectionCounts[k] = a.getBondCount() + implicit;
            valenceValues[k] = isMarkushSearch ? valenceOf(k) : a.getValence();
            int rbc = 0;
            for (int j = 0; j < a.getBondCount(); j++) {
                int other = molecule.indexOf(a.getLigand(j));
                if (other >= 0 && isRingBond(o, other)) {
                    rbc++;
                }
            }
            ringBondQueries[k] = rbc;
        }
        if (rings != null) {
            for (int[] ring : rings) {
                for (int o : ring) {
                    int k = o < idxAtomInMatomArray.length ? idxAtomInMatomArray[o] : -1;
                    if (k >= 0) {
                        ringCountQueries[k]++;
                        if (ringSizeQueries[k] == 0 || ringSizeQueries[k] > ring.length) {
                            ringSizeQueries[k] = ring.length;
                        }
                    }
                }
            }
        }
        if (isAromaticityNeededInTarget()) {
            for (int k = 0; k < n; k++) {
                aromaticityFlags[k] = getTargetAromaticity(k);
            }
        }
    }

    private boolean isRingBond(int a1, int a2) {
        return ringClassifier.isRingBond(a1, a2);
    }

    /**
     * Returns the aromaticity of a target atom: 1 if it has an aromatic bond, 2 otherwise.
     *
     * @param tAt internal target atom
     * @return the aromaticity flag
     */
    protected int getTargetAromaticity(int tAt) {
        int off = bondOffsets[tAt];
        for (int j = 0; j < bondCounts[tAt]; j++) {
            if (bondTypes[off + j] == 4) {
                return 1;
            }
        }
        return 2;
    }

    /**
     * Tells whether the aromaticity of the target atoms has to be computed.
     *
     * @return true if the query needs aromaticity
     */
    protected boolean isAromaticityNeededInTarget() {
        return queryData.initIndicator == null || queryData.initIndicator.isAromaticityNeeded;
    }

    /**
     * Returns the smallest set of smallest rings of the ATOM_REARRANGED molecule, as the options select it.
     *
     * @return the rings as atom index arrays
     */
    protected int[][] getSSR() {
        Molecule m = getTarget();
        if (searchOptions.getSSRType() != null && "CSSR".equals(searchOptions.getSSRType().name())) {
            return m.getCSSR();
        }
        return m.getSSSR();
    }

    /**
     * Returns the ring classifier of the target.
     *
     * @return a new classifier
     */
    protected RingClassifier getTargetRingClassifier() {
        return new BondClassifier();
    }

    /**
     * Returns the component id of every atom, in ATOM_REARRANGED numbering.
     *
     * @return the fragment ids (1-based), -1 for atoms that are not nodes
     */
    protected int[] getFragIds() {
        int[] ids = new int[strAtoms];
        int id = 0;
        int[] stack = new int[strAtoms];
        for (int i = 0; i < strAtoms; i++) {
            if (ids[i] != 0) {
                continue;
            }
            ids[i] = ++id;
            int sp = 0;
            stack[sp++] = i;
            while (sp > 0) {
                int a = stack[--sp];
                for (int j = bondOffsets[a]; j < bondOffsets[a] + bondCounts[a]; j++) {
                    if (ids[bondToAtoms[j]] == 0 && !isExcluded(origAtomIndexes[a])
                            && !isExcluded(origAtomIndexes[bondToAtoms[j]])) {
                        ids[bondToAtoms[j]] = id;
                        stack[sp++] = bondToAtoms[j];
                    }
                }
            }
        }
        int[] result = ArrayTools.createArray(atomCount(), -1);
        for (int i = 0; i < strAtoms; i++) {
            if (origAtomIndexes[i] >= 0) {
                result[origAtomIndexes[i]] = ids[i];
            }
        }
        return result;
    }

    /**
     * Returns the internal neighbours of an internal atom.
     *
     * @param i internal atom
     * @return the neighbour atoms
     */
    public int[] getNeighbours(int i) {
        int[] res = new int[bondCounts[i]];
        System.arraycopy(bondToAtoms, bondOffsets[i] < 0 ? 0 : bondOffsets[i], res, 0, res.length);
        return res;
    }

    /**
     * Tells whether an internal atom is a hydrogen.
     *
     * @param i internal atom
     * @return true for hydrogens
     */
    boolean isTargetHydrogen(int i) {
        return searchGraph.getAtno(i) == 1;
    }

    /**
     * Tells whether an internal atom can be a tetrahedral stereo centre of the search.
     *
     * @param i internal atom
     * @return false for hydrogens
     */
    boolean hasTetrahedralCandidate(int i) {
        return origAtomIndexes[i] >= 0 && searchGraph.getAtno(i) != 1;
    }

    /**
     * Returns the atom of the TRANSFORMED layer that stands for a target ligand in the stereo of the atom it is bonded to.
     *
     * @param centre the atom of the TRANSFORMED layer the ligand is bonded to
     * @param ligand internal target atom
     * @param mapper the SEARCH_INTERNAL to TRANSFORMED mapper of the target
     * @return the atom of the TRANSFORMED layer
     */
    int stereoLigand(int centre, int ligand, MolStack.MolStackMapper mapper) {
        return mapper.getIdx(ligand);
    }

    /**
     * Returns the parity of an atom of the ATOM_REARRANGED molecule.
     *
     * @param origIdx atom index in ATOM_REARRANGED numbering
     * @return the parity
     */
    int getStereoParity(int origIdx) {
        return getTarget().getParity(origIdx);
    }

    /**
     * The cis/trans test of SMARTS bond directions: equal direction symbols on the two sides of the double
     * bond mean trans, different ones cis.
     *
     * @param config 0x40 equal symbols, 0x80 different symbols, 0x100 unspecified allowed
     * @param stereo the cis/trans code of the target double bond (0x40 cis, 0x80 trans)
     * @return true if they agree
     */
    boolean cisTransMatches(int config, int stereo) {
        int ct = stereo & 0xC0;
        if (ct != 0x40 && ct != 0x80) {
            return (config & 0x100) != 0;
        }
        return ct == 0x80 ? (config & 0x40) != 0 : (config & 0x80) != 0;
    }

    /**
     * Tells whether valence queries are present.
     *
     * @return true if {@link #valenceValues} is in use
     */
    boolean hasValenceQueries() {
        return valenceLength > 0;
    }

    /**
     * Returns the valence of an internal atom.
     *
     * @param index internal atom
     * @return the valence
     */
    int valenceOf(int index) {
        return valenceValues[index];
    }

    /**
     * Returns the bond count of an internal atom.
     *
     * @param qAt internal atom
     * @return the number of bond slots
     */
    int bondCountAt(int qAt) {
        return bondCounts[qAt];
    }

    /**
     * Tells whether the valence of the target atom fits the valence query of the query atom.
     *
     * @param qAt internal query atom
     * @param tAt internal target atom
     * @return true if compatible
     */
    boolean isAmbiguousCompatible(int qAt, int tAt) {
        int qv = queryData.valenceValues[qAt];
        return qv < 0 || valenceOf(tAt) == qv;
    }

    /**
     * Tells whether an atom has more connections than a tetrahedral centre.
     *
     * @param qAt internal atom
     * @param explicitOnly true to allow four connections, false to allow three
     * @return true if multivalent
     */
    protected boolean isMultivalent(int qAt, boolean explicitOnly) {
        int o = origAtomIndexes[qAt];
        if (o < 0) {
            return false;
        }
        MolAtom a = atoms[o];
        int valence = a.getBondCount() + Math.max(0, a.getImplicitHcount());
        return explicitOnly ? valence > 4 : valence > 3;
    }

    /**
     * Returns the number of non-hydrogen neighbours of an atom (plain hydrogens not counted).
     *
     * @param startAt atom index in ATOM_REARRANGED numbering
     * @param qa the atom
     * @return the substituent count
     * @throws SearchException on error
     */
    int substituentCount(int startAt, MolAtom qa) throws SearchException {
        int c = 0;
        for (int j = 0; j < qa.getBondCount(); j++) {
            MolAtom l = qa.getLigand(j);
            if (!MoleculePropertiesUtil.isPlainH(l) && l.getAtno() != 130) {
                c++;
            }
        }
        return c;
    }

    // =====================================================================
    // pseudo and special atoms
    // =====================================================================

    /**
     * Tells whether an atom is a pseudo atom.
     *
     * @param origIdx atom index in ATOM_REARRANGED numbering
     * @return true for pseudo atoms
     */
    boolean isPseudoAtom(int origIdx) {
        return origIdx >= 0 && origIdx < atoms.length && atoms[origIdx].getAtno() == 136;
    }

    /**
     * Returns the index of a generic atom name (A, AH, Q, QH, M, MH, X, XH).
     *
     * @param alias the upper case name
     * @return the index, -1 if not generic
     */
    int getSpecialPseudoIndex(String alias) {
        for (int i = 0; i < SPECIAL_ATOMS.length; i++) {
            if (SPECIAL_ATOMS[i].equals(alias)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tells whether a pseudo atom name is matched exactly (not a generic atom name).
     *
     * @param alias the upper case name
     * @return true if not generic
     */
    boolean isExactSpecialAtom(String alias) {
        return getSpecialPseudoIndex(alias) == -1;
    }

    /**
     * Tells whether an atomic number belongs to a generic atom type.
     *
     * @param specialIndex index from {@link #getSpecialPseudoIndex(String)}
     * @param atno atomic number
     * @return true if compatible
     */
    boolean areCompatiblePseudoAndSpecific(int specialIndex, int atno) {
        boolean h = atno == 1;
        switch (specialIndex) {
            case 0:
                return !h && atno < 128;
            case 1:
                return atno < 128;
            case 2:
                return !h && atno != 6 && atno < 128;
            case 3:
                return atno != 6 && atno < 128;
            case 4:
                return isMetal(atno);
            case 5:
                return h || isMetal(atno);
            case 6:
                return isHalogen(atno);
            case 7:
                return h || isHalogen(atno);
            default:
                return false;
        }
    }

    private static boolean isHalogen(int atno) {
        return atno == 9 || atno == 17 || atno == 35 || atno == 53 || atno == 85 || atno == 117;
    }

    private static boolean isMetal(int atno) {
        if (atno <= 0 || atno >= 119) {
            return false;
        }
        switch (atno) {
            case 1: case 2: case 5: case 6: case 7: case 8: case 9: case 10: case 14: case 15: case 16:
            case 17: case 18: case 33: case 34: case 35: case 36: case 52: case 53: case 54: case 85: case 86:
            case 117: case 118:
                return false;
            default:
                return true;
        }
    }

    // =====================================================================
    // atom and bond comparison
    // =====================================================================

    /**
     * Compares a query atom and a target atom.
     *
     * @param qAt internal query atom
     * @param tAt internal target atom
     * @return true if they can be matched
     * @throws SearchException on error
     */
    protected boolean compareAtoms(int qAt, int tAt) throws SearchException {
        if (!compareAtomTypes(qAt, tAt)) {
            return false;
        }
        if (!compareNeighbourCounts(qAt, tAt)) {
            return false;
        }
        int qo = queryData.origAtomIndexes[qAt];
        int to = origAtomIndexes[tAt];
        SimpleNode tree = qo >= 0 && queryData.smartsAtomTrees != null ? queryData.smartsAtomTrees[qo] : null;
        if (qo >= 0 && to >= 0) {
            if (tree == null && !compareAtomProperties(queryData.atoms[qo], atoms[to])) {
                return false;
            }
            int scnt = queryData.substCountLength > 0 && queryData.substCount[qAt] != -1
                    ? substituentCount(to, atoms[to]) : -1;
            if (!isSubstCountOK(qAt, tAt, scnt)) {
                return false;
            }
            if (!isExplConnectionOK(qAt, tAt) || !isConnectionOK(qAt, tAt)) {
                return false;
            }
            if (queryData.hydrogenCountLength > 0 && !isHydrogenOK(qAt, tAt)) {
                return false;
            }
            if (!isRingBondCountOk(qAt, tAt) || !isRingCountOk(qAt, tAt) || !isSmallestRingSizeOk(qAt, tAt)) {
                return false;
            }
            if (queryData.hasUnSaturatedFlag && queryData.atoms[qo].getQPropAsInt("u") == 1
                    && !isUnsaturatedAtom(tAt)) {
                return false;
            }
            int qa = queryData.aromaticityFlags[qAt];
            if ((qa == 1 || qa == 2) && aromaticityFlags[tAt] != 3 && aromaticityFlags[tAt] != qa) {
                return false;
            }
            if (searchOptions.isValenceMatching() && queryData.valenceLength > 0 && !isAmbiguousCompatible(qAt, tAt)) {
                return false;
            }
        } else if (qo >= 0) {
            MolAtom qa = queryData.atoms[qo];
            if (tree == null && (qa.getCharge() != 0 || qa.getMassno() != 0 || qa.getRadical() != 0)
                    && !compareAtomProperties(qa, new MolAtom(1))) {
                return false;
            }
            if (queryData.hydrogenCountLength > 0 && queryData.hydrogenCountQueries[qAt] > 0) {
                return false;
            }
        }
        if (tree != null && queryData.attributeCheckNeeded) {
            isotopeWildcard = true;
            if (!SmartsAtomMatcher.evaluateSmartsAtomTree(queryData, tree, qAt, this, tAt)) {
                return false;
            }
        }
        for (MolComparator c : comparators) {
            if (!c.compareAtoms(qAt, tAt)) {
                return false;
            }
        }
        return true;
    }

    /** Charge, isotope and radical of two real atoms, as the options say. */
    private boolean compareAtomProperties(MolAtom qa, MolAtom ta) {
        boolean duplicate = searchOptions.getSearchType() == SearchConstants.DUPLICATE;
        int chargeMatching = searchOptions.getChargeMatching();
        if (chargeMatching != SearchConstants.CHARGE_MATCHING_IGNORE) {
            boolean exact = chargeMatching == SearchConstants.CHARGE_MATCHING_EXACT || duplicate;
            if ((exact || qa.getCharge() != 0) && qa.getCharge() != ta.getCharge()) {
                return false;
            }
        }
        int isotopeMatching = searchOptions.getIsotopeMatching();
        if (isotopeMatching != SearchConstants.ISOTOPE_MATCHING_IGNORE) {
            boolean exact = isotopeMatching == SearchConstants.ISOTOPE_MATCHING_EXACT || duplicate;
            if ((exact || qa.getMassno() != 0) && qa.getMassno() != ta.getMassno()) {
                return false;
            }
        }
        if ((duplicate || qa.getRadical() != 0) && qa.getRadical() != ta.getRadical()) {
            return false;
        }
        return true;
    }

    /**
     * Compares the atom types: element, list, NOT list, any, hetero, pseudo and R atoms.
     *
     * @param qAt internal query atom
     * @param tAt internal target atom
     * @return true if the types match
     */
    protected boolean compareAtomTypes(int qAt, int tAt) {
        int qAtno = queryData.searchGraph.getAtno(qAt);
        int tAtno = searchGraph.getAtno(tAt);
        int qo = queryData.origAtomIndexes[qAt];
        int to = origAtomIndexes[tAt];
        MolAtom qa = qo >= 0 ? queryData.atoms[qo] : null;
        MolAtom ta = to >= 0 ? atoms[to] : null;
        if (qAtno == 136 || tAtno == 136) {
            return qAtno == tAtno ? isPseudoMatching(qAt, tAt) && isSpecialPseudoMatching(qAt, tAt) : false;
        }
        if (tAtno >= 128 || optIsExactQueryAtomMatching && qAtno >= 128) {
            if (qAtno != tAtno) {
                return qAtno == 131 && tAtno < 128 && tAtno != 1 && !optIsExactQueryAtomMatching
                        || qAtno == 134 && !optIsExactQueryAtomMatching
                        && searchOptions.getUndefinedRAtom() != SearchConstants.UNDEF_R_MATCHING_UNDEF_R;
            }
            if ((qAtno == 128 || qAtno == 129) && qa != null && ta != null) {
                return sameList(qa.getList(), ta.getList());
            }
            return true;
        }
        switch (qAtno) {
            case 128:
                return qa != null && contains(qa.getList(), tAtno);
            case 129:
                return qa != null && tAtno != 1 && !contains(qa.getList(), tAtno);
            case 131:
            case 138:
                return tAtno != 1;
            case 132:
                return tAtno != 1 && tAtno != 6;
            case 134:
                // undefined R atom option 1: it matches undefined R atoms only
                return tAtno != 1 && searchOptions.getUndefinedRAtom() != SearchConstants.UNDEF_R_MATCHING_UNDEF_R;
            default:
                return qAtno == tAtno;
        }
    }

    private static boolean contains(int[] list, int v) {
        return list != null && ArrayTools.contains(list, v);
    }

    private static boolean sameList(int[] a, int[] b) {
        if (a == null || b == null) {
            return a == b;
        }
        int[] x = a.clone();
        int[] y = b.clone();
        Arrays.sort(x);
        Arrays.sort(y);
        return Arrays.equals(x, y);
    }

    /**
     * Compares two pseudo atoms by their alias.
     *
     * @param qAt internal query atom
     * @param tAt internal target atom
     * @return true if the aliases are equal
     */
    protected boolean isPseudoMatching(int qAt, int tAt) {
        int qo = queryData.origAtomIndexes[qAt];
        int to = origAtomIndexes[tAt];
        if (qo < 0 || to < 0) {
            return false;
        }
        String qs = queryData.atoms[qo].getAliasstr();
        String ts = atoms[to].getAliasstr();
        return qs == null ? ts == null : qs.equalsIgnoreCase(ts);
    }

    /**
     * Further comparison of pseudo atoms of special kinds; true by default.
     *
     * @param qAt internal query atom
     * @param tAt internal target atom
     * @return true if they match
     */
    protected boolean isSpecialPseudoMatching(int qAt, int tAt) {
        return true;
    }

    /**
     * Compares the neighbour counts: for substructure search the target atom needs at least as many bond slots,
     * for full, full fragment and duplicate search the heavy neighbour counts are equal (a query atom list that holds
     * hydrogen may stand for a hydrogen or for a heavy neighbour).
     *
     * @param queryNode internal query atom
     * @param targetNode internal target atom
     * @return true if compatible
     */
    protected boolean compareNeighbourCounts(int queryNode, int targetNode) {
        int stype = searchOptions.getSearchType();
        if (stype == SearchConstants.FULL || stype == SearchConstants.DUPLICATE
                || stype == SearchConstants.FULL_FRAGMENT) {
            int t = heavyDegree(targetNode, true);
            return queryData.heavyDegree(queryNode, false) <= t && t <= queryData.heavyDegree(queryNode, true);
        }
        return queryData.bondCounts[queryNode] <= bondCounts[targetNode];
    }

    private int heavyDegree(int a, boolean hydrogenLists) {
        int c = 0;
        for (int j = 0; j < bondCounts[a]; j++) {
            int b = bondToAtoms[bondOffsets[a] + j];
            int o = origAtomIndexes[b];
            if (searchGraph.getAtno(b) != 1 && !isExcluded(o)
                    && (hydrogenLists || o < 0 || atoms[o].getAtno() != 128 || !contains(atoms[o].getList(), 1))) {
                c++;
            }
        }
        return c;
    }

    /**
     * Checks the substitution count (s) property.
     *
     * @param qAt internal query atom
     * @param tAt internal target atom
     * @param scnt the substituent count of the target atom, -1 if not computed
     * @return true if it fits
     */
    protected boolean isSubstCountOK(int qAt, int tAt, int scnt) {
        if (queryData.substCountLength <= 0 || queryData.substCount[qAt] == -1) {
            return true;
        }
        int v = queryData.substCount[qAt];
        if (scnt < 0) {
            return true;
        }
        if (v >= 1000000) {
            int x = v - 1000000;
            int upper = x / 1000;
            return upper - x % 1000 <= scnt && scnt <= upper;
        }
        if (v == 6) {
            return scnt >= 6;
        }
        return v == scnt;
    }

    /**
     * Checks the explicit connection (D) property.
     *
     * @param qAt internal query atom
     * @param tAt internal target atom
     * @return true if it fits
     */
    protected boolean isExplConnectionOK(int qAt, int tAt) {
        if (queryData.explicitConnectionCounts == null || queryData.explicitConnectionCounts[qAt] == -1) {
            return true;
        }
        int o = origAtomIndexes[tAt];
        return o >= 0 && atoms[o].getBondCount() == queryData.explicitConnectionCounts[qAt];
    }

    /**
     * Checks the total connection (X) property.
     *
     * @param qAt internal query atom
     * @param tAt internal target atom
     * @return true if it fits
     */
    protected boolean isConnectionOK(int qAt, int tAt) {
        if (queryData.connectionCounts == null || queryData.connectionCounts[qAt] == -1) {
            return true;
        }
        return connectionCounts[tAt] == queryData.connectionCounts[qAt];
    }

    /**
     * Checks the hydrogen count constraint of the query atom.
     *
     * @param qAt internal query atom
     * @param tAt internal target atom
     * @return true if it fits
     */
    protected boolean isHydrogenOK(int qAt, int tAt) {
        int q = queryData.hydrogenCountQueries[qAt];
        if (q == -1) {
            return true;
        }
        if (queryData.hydrogenCountRelations[qAt] == RELATION_AT_LEAST) {
            return hydrogenCounts[tAt] >= q;
        }
        return hydrogenCounts[tAt] == q;
    }

    /**
     * Checks the ring bond count (rb) property.
     *
     * @param qAt internal query atom
     * @param tAt internal target atom
     * @return true if it fits
     */
    protected boolean isRingBondCountOk(int qAt, int tAt) {
        int q = queryData.ringBondQueries[qAt];
        if (q == -1) {
            return true;
        }
        int t = ringBondQueries[tAt];
        if (q >= 1000) {
            return q - 1000 == t;
        }
        if (q >= 4) {
            return t >= 4;
        }
        return q == t;
    }

    /**
     * Checks the ring count (R) property.
     *
     * @param qAt internal query atom
     * @param tAt internal target atom
     * @return true if it fits
     */
    protected boolean isRingCountOk(int qAt, int tAt) {
        int q = queryData.ringCountQueries[qAt];
        return q == -1 || q == ringCountQueries[tAt];
    }

    /**
     * Checks the smallest ring size (r) property.
     *
     * @param qAt internal query atom
     * @param tAt internal target atom
     * @return true if it fits
     */
    protected boolean isSmallestRingSizeOk(int qAt, int tAt) {
        int q = queryData.ringSizeQueries[qAt];
        return q == -1 || q == ringSizeQueries[tAt];
    }

    /**
     * Tells whether a target atom has a multiple or aromatic bond.
     *
     * @param tAt internal target atom
     * @return true if unsaturated
     */
    protected boolean isUnsaturatedAtom(int tAt) {
        for (int j = 0; j < bondCounts[tAt]; j++) {
            int t = bondTypes[bondOffsets[tAt] + j];
            if (t == 2 || t == 3 || t == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares a query bond slot and a target bond slot: bond types, SMARTS bond trees, vague bond levels.
     *
     * @param qSlot query bond slot
     * @param tSlot target bond slot
     * @return true if the bonds match
     */
    protected boolean compareBondType(int qSlot, int tSlot) {
        SimpleNode tree = queryData.smartsBondTrees == null ? null : queryData.smartsBondTrees[qSlot];
        if (tree != null) {
            try {
                if (!SmartsBondMatcher.evaluateSmartsBondTree(queryData, tree, qSlot, this, tSlot)) {
                    return false;
                }
            } catch (SearchException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        } else if (!bondTypesMatch(queryData.bondTypes[qSlot], bondTypes[tSlot],
                tSlot)) {
            return false;
        }
        for (MolComparator c : comparators) {
            if (!c.compareBonds(qSlot, tSlot)) {
                return false;
            }
        }
        return true;
    }

    private boolean bondTypesMatch(int q, int t, int tSlot) {
        if (q == t) {
            return true;
        }
        boolean exact = searchOptions.isExactBondMatching();
        int vague = searchOptions.getVagueBondLevel();
        if (vague == SearchConstants.VAGUE_BOND_LEVEL4) {
            return true;
        }
        // level 2: single, double and aromatic ring bonds match each other; level 3: everywhere
        if ((vague == SearchConstants.VAGUE_BOND_LEVEL2 && isTargetRingSlot(tSlot)
                || vague == SearchConstants.VAGUE_BOND_LEVEL3) && isSimpleOrder(q) && isSimpleOrder(t)) {
            return true;
        }
        if (!exact) {
            switch (q) {
                case 5:
                    return t == 1 || t == 2;
                case 6:
                    return t == 1 || t == 4;
                case 7:
                    return t == 2 || t == 4;
                default:
                    break;
            }
        }
        return SearchUtil.areMatchingBondTypes(q, t, exact);
    }

    private static boolean isSimpleOrder(int t) {
        return t == 1 || t == 2 || t == 4;
    }

    private boolean isTargetRingSlot(int tSlot) {
        int a = origAtomIndexes[bondFromAtoms[tSlot]];
        int b = origAtomIndexes[bondToAtoms[tSlot]];
        return a >= 0 && b >= 0 && isRingBond(a, b);
    }

    // =====================================================================
    // search map
    // =====================================================================

    /**
     * Builds the search map from the atom comparison and the matchers.
     *
     * @throws SearchException on error
     */
    protected void initMaps() throws SearchException {
        searchMap = new BitSetSearchMap(queryAtomCount, strAtoms);
        depth = 0;
        for (int q = 0; q < queryAtomCount; q++) {
            for (int t = 0; t < strAtoms; t++) {
                poll();
                if (!compareAtoms(q, t)) {
                    searchMap.clearMapWithoutStack(q, t);
                }
            }
        }
        if (excludedAtoms != null) {
            for (int t = 0; t < strAtoms && t < origAtomIndexes.length; t++) {
                if (isExcluded(origAtomIndexes[t])) {
                    for (int q = 0; q < queryAtomCount; q++) {
                        searchMap.clearMapWithoutStack(q, t);
                    }
                }
            }
        }
        computeBondMatches();
        for (MoleculeMatcher m : matcherList) {
            m.compareAllAtoms(searchMap);
        }
    }

    private void computeBondMatches() {
        int qSlots = queryData.bondTypes.length;
        int tSlots = bondTypes.length;
        bondMatches = new boolean[qSlots][];
        for (int qs = 0; qs < qSlots; qs++) {
            bondMatches[qs] = new boolean[tSlots];
            for (int ts = 0; ts < tSlots; ts++) {
                bondMatches[qs][ts] = compareBondType(qs, ts);
            }
        }
    }

    /**
     * Tells whether the query bond slot matches the target bond slot and the neighbour atoms can be paired.
     *
     * @param qSlot query bond slot
     * @param tSlot target bond slot
     * @return true if compatible
     */
    protected boolean areCompatibleBondsAndMapped(int qSlot, int tSlot) {
        if (tSlot >= bondTypes.length) {
            return false;
        }
        boolean bond = bondMatches != null && qSlot < bondMatches.length ? bondMatches[qSlot][tSlot]
                : compareBondType(qSlot, tSlot);
        return bond && searchMap.getMap(queryData.bondToAtoms[qSlot], bondToAtoms[tSlot]);
    }

    /**
     * Checks whether a candidate target neighbour fits the target neighbours chosen before; true by default.
     *
     * @param pairedCount number of query neighbours paired so far
     * @param tOffset first bond slot of the target atom
     * @param candidate the candidate target neighbour
     * @return true if compatible
     */
    protected boolean isCompatibleWithTheRest(int pairedCount, int tOffset, int candidate) {
        for (int i = 0; i < pairedCount; i++) {
            if (!areCompatibleAtoms(bondToAtoms[tOffset + queryData.ind[i]], candidate)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether two target atoms can be in the same hit; true by default.
     *
     * @param tAt1 first target atom
     * @param tAt2 second target atom
     * @return true if compatible
     */
    protected boolean areCompatibleAtoms(int tAt1, int tAt2) {
        return true;
    }

    /**
     * Tests a query atom - target atom pair: every query neighbour needs its own target neighbour with a
     * matching bond and a possible pairing in the map. On failure the pair is cleared from the map.
     *
     * @param queryNode internal query atom
     * @param targetNode internal target atom
     * @return true if the pair was cleared
     * @throws SearchException on error
     */
    protected boolean testNode(int queryNode, int targetNode) throws SearchException {
        int qd = queryData.bondCounts[queryNode];
        if (qd == 0) {
            return false;
        }
        int td = bondCounts[targetNode];
        if (qd > td) {
            searchMap.clearMap(queryNode, targetNode);
            return true;
        }
        int xq = queryData.bondOffsets[queryNode];
        int xt = bondOffsets[targetNode];
        int[] sel = queryData.ind;
        Arrays.fill(sel, 0, qd, 0);
        Arrays.fill(usd, 0, td, false);
        int i = 0;
        while (i >= 0 && i < qd) {
            boolean found = false;
            while (!found && sel[i] < td) {
                int k = sel[i];
                found = !usd[k] && areCompatibleBondsAndMapped(xq + i, xt + k)
                        && isCompatibleWithTheRest(i, xt, bondToAtoms[xt + k]);
                if (!found) {
                    sel[i]++;
                }
            }
            if (found) {
                usd[sel[i]] = true;
                i++;
                if (i < qd) {
                    sel[i] = 0;
                }
            } else {
                sel[i] = 0;
                i--;
                if (i >= 0) {
                    usd[sel[i]] = false;
                    sel[i]++;
                }
            }
        }
        if (i < 0) {
            searchMap.clearMap(queryNode, targetNode);
            return true;
        }
        return false;
    }

    /**
     * One pass of constraint propagation over the unmatched query atoms.
     *
     * @return true if anything was cleared
     * @throws SearchException on error
     */
    protected boolean refine() throws SearchException {
        boolean changed = false;
        for (int q = depth; q < queryAtomCount; q++) {
            for (int t = searchMap.getNextTrue(q, 0); t >= 0 && t < strAtoms; t = searchMap.getNextTrue(q, t + 1)) {
                if (testNode(q, t)) {
                    changed = true;
                }
            }
        }
        return changed;
    }

    private boolean hasEmptyRow(int from) {
        for (int q = from; q < queryAtomCount; q++) {
            int t = searchMap.getNextTrue(q, 0);
            if (t < 0 || t >= strAtoms) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clears the row and the column of a matched pair except the pair itself.
     *
     * @param qNode internal query atom
     * @param sNode internal target atom
     */
    protected void clearRowColumn(int qNode, int sNode) {
        searchMap.clearRowExcept(qNode, sNode);
        searchMap.clearColumnExcept(qNode, sNode);
    }

    /**
     * Clears a target column of the map.
     *
     * @param tAt internal target atom
     */
    void clearColumn(int tAt) {
        for (int q = 0; q < queryAtomCount; q++) {
            searchMap.clearMap(q, tAt);
        }
    }

    /**
     * Tells whether a target atom is still a candidate of a query atom.
     *
     * @param tAt internal target atom
     * @return true if some query row contains it
     */
    boolean hasMappedTarget(int tAt) {
        for (int q = 0; q < queryAtomCount; q++) {
            if (searchMap.getMap(q, tAt)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks that every matched query atom kept its target.
     *
     * @return false if a matched row lost its target
     */
    protected boolean checkMapOfMatched() {
        for (int j = 0; j < depth; j++) {
            if (!searchMap.getMap(j, idx[j] - 1)) {
                foundZeroLineInMap = true;
                return false;
            }
        }
        return true;
    }

    // =====================================================================
    // backtracking
    // =====================================================================

    /**
     * Finds the next candidate of a query atom, starting at idx[queryNode]; the candidate is left in idx.
     *
     * @param queryNode internal query atom
     * @return false if there is none
     */
    protected boolean findNextSNforThisQN(int queryNode) {
        int t = searchMap.getNextTrue(queryNode, idx[queryNode]);
        if (t < 0 || t >= strAtoms) {
            return false;
        }
        idx[queryNode] = t;
        return true;
    }

    /**
     * Checks the candidate in idx[ind] against the targets of the query atoms matched before.
     *
     * @param ind internal query atom
     * @return true if the candidate is not used yet
     */
    protected boolean isCompatibleIdx(int ind) {
        int t = idx[ind];
        if (isUnMappableHit(t)) {
            return true;
        }
        for (int j = 0; j < ind; j++) {
            if (idx[j] - 1 == t) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tells whether a target atom stands for "no pair"; false by default.
     *
     * @param targetAtom internal target atom
     * @return true for the no-pair atom
     */
    protected boolean isUnMappableHit(int targetAtom) {
        return false;
    }

    /**
     * Tells whether a query atom may stay without target pair; false by default.
     *
     * @param queryAtom internal query atom
     * @return true if it may
     */
    public boolean canBeNonMapped(int queryAtom) {
        return false;
    }

    /**
     * Records a matched pair.
     *
     * @param qAtom internal query atom
     * @param tAtom internal target atom
     */
    protected void addToHit(int qAtom, int tAtom) {
        idx[qAtom] = tAtom + 1;
    }

    /**
     * Removes a matched pair.
     *
     * @param qAt internal query atom
     * @param tAtIn internal target atom
     * @param nullify true to forget the pair (the next candidate search starts after it anyway)
     */
    protected void removeFromHit(int qAt, int tAtIn, boolean nullify) {
        idx[qAt] = tAtIn + 1;
    }

    private void poll() throws SearchException {
        if ((++pollCounter & 0xff) == 0) {
            checkTimeLimit();
        }
    }

    /**
     * Runs the backtracking from the current state until the next valid hit.
     */
    private SearchHit runSearch() throws SearchException {
        if (hitPending) {
            hitPending = false;
            int q = depth;
            removeFromHit(q, idx[q] - 1, true);
            if (searchOptions.isDistinctFirstAtomMatching()) {
                while (depth > 0) {
                    idx[depth] = 0;
                    depth--;
                    removeFromHit(depth, idx[depth] - 1, true);
                }
            }
        }
        while (depth >= 0) {
            if (stopping) {
                exhausted = true;
                return null;
            }
            poll();
            int q = depth;
            searchMap.popMap(q);
            if (!findNextSNforThisQN(q)) {
                idx[q] = 0;
                depth--;
                if (depth >= 0) {
                    removeFromHit(depth, idx[depth] - 1, true);
                }
                continue;
            }
            int t = idx[q];
            boolean ok = isCompatibleIdx(q) && searchMap.getMap(q, t) && !testNode(q, t);
            idx[q] = t + 1;
            if (!ok) {
                continue;
            }
            clearRowColumn(q, t);
            addToHit(q, t);
            if (!propagate(q, t)) {
                removeFromHit(q, t, true);
                continue;
            }
            if (q + 1 < queryAtomCount) {
                depth = q + 1;
                idx[depth] = 0;
                searchMap.pushMap(depth);
                continue;
            }
            SearchHit hit = completeHit();
            if (hit != null) {
                depth = q;
                hitPending = true;
                return hit;
            }
            removeFromHit(q, t, true);
        }
        exhausted = true;
        return null;
    }

    /** Propagates the new pair to the map: neighbour forward check, matchers, comparators, refinement. */
    private boolean propagate(int q, int t) throws SearchException {
        int xq = queryData.bondOffsets[q];
        for (int i = 0; i < queryData.bondCounts[q]; i++) {
            int qn = queryData.bondToAtoms[xq + i];
            if (qn <= q) {
                continue;
            }
            for (int tn = searchMap.getNextTrue(qn, 0); tn >= 0 && tn < strAtoms; tn = searchMap.getNextTrue(qn, tn + 1)) {
                // a node beyond the graph (the MCS "unmapped" node) has no bonds to check
                if (t < bondCounts.length && tn < bondCounts.length && !isBondedCompatibly(xq + i, t, tn)) {
                    searchMap.clearMap(qn, tn);
                }
            }
        }
        depth = q + 1;
        try {
            for (MoleculeMatcher m : matcherList) {
                m.refine(q + 1, searchMap);
            }
            for (MolComparator c : comparators) {
                if (!c.compareHit(idx, q + 1)) {
                    return false;
                }
            }
            if (!checkMapOfMatched() || hasEmptyRow(q + 1)) {
                return false;
            }
            while (refine()) {
                if (!checkMapOfMatched() || hasEmptyRow(q + 1)) {
                    return false;
                }
            }
            return checkMapOfMatched() && !hasEmptyRow(q + 1);
        } finally {
            depth = q;
        }
    }

    /**
     * Tells whether the target atoms t and tn are bonded by a bond matching the query slot; the forward check
     * clears the neighbour's candidates for which this is false.
     *
     * @param qSlot query bond slot from the matched query atom to its neighbour
     * @param t target atom of the matched query atom
     * @param tn candidate target atom of the query neighbour
     * @return true if compatible
     */
    protected boolean isBondedCompatibly(int qSlot, int t, int tn) {
        int xt = bondOffsets[t];
        for (int k = 0; k < bondCounts[t]; k++) {
            if (bondToAtoms[xt + k] == tn && (bondMatches == null ? compareBondType(qSlot, xt + k)
                    : bondMatches[qSlot][xt + k])) {
                return true;
            }
        }
        return false;
    }

    /** Final checks of a complete assignment; returns the restored hit or null. */
    private SearchHit completeHit() throws SearchException {
        int saved = depth;
        depth = queryAtomCount;
        try {
            if (!checkDeferredSmarts()) {
                return null;
            }
            int[] inner = new int[queryAtomCount];
            for (int i = 0; i < queryAtomCount; i++) {
                inner[i] = idx[i] - 1;
            }
            SearchHit hit = new SearchHit(inner);
            if (!isValidHit(hit)) {
                return null;
            }
            return restoreHitIndexes(hit);
        } finally {
            depth = saved;
        }
    }

    /** Evaluates the SMARTS chirality and bond direction checks left for the complete hit. */
    private boolean checkDeferredSmarts() throws SearchException {
        if (!queryData.attributeCheckNeeded) {
            return true;
        }
        if (queryData.smartsAtomTrees != null) {
            for (int q = 0; q < queryAtomCount; q++) {
                int qo = queryData.origAtomIndexes[q];
                SimpleNode tree = qo >= 0 ? queryData.smartsAtomTrees[qo] : null;
                if (tree != null && hasChirality(tree)) {
                    if (!setChiralNeighbors(q)) {
                        return false;
                    }
                    if (!SmartsAtomMatcher.evaluateSmartsAtomTree(queryData, tree, q, this, idx[q] - 1)) {
                        return false;
                    }
                }
            }
        }
        if (queryData.smartsBondTrees != null) {
            for (int qs = 0; qs < queryData.smartsBondTrees.length; qs++) {
                SimpleNode tree = queryData.smartsBondTrees[qs];
                if (tree == null) {
                    continue;
                }
                int ts = targetSlot(idx[queryData.bondFromAtoms[qs]] - 1, idx[queryData.bondToAtoms[qs]] - 1);
                if (ts >= 0 && !SmartsBondMatcher.evaluateSmartsBondTree(queryData, tree, qs, this, ts)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean hasChirality(SimpleNode node) {
        if (node.getId() == 7) {
            return true;
        }
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            if (hasChirality((SimpleNode) node.jjtGetChild(i))) {
                return true;
            }
        }
        return false;
    }

    private int targetSlot(int from, int to) {
        if (from < 0 || to < 0) {
            return -1;
        }
        for (int k = 0; k < bondCounts[from]; k++) {
            if (bondToAtoms[bondOffsets[from] + k] == to) {
                return bondOffsets[from] + k;
            }
        }
        return -1;
    }

    // =====================================================================
    // chiral neighbours
    // =====================================================================

    /**
     * Sets the chiral neighbours of the target atom matched to the query atom.
     *
     * @param qAt internal query atom
     * @return false if they cannot be set
     */
    protected boolean setChiralNeighbors(int qAt) {
        int implicitH;
        try {
            return setChiralNeighboursFromMolecule(qAt);
        } catch (ParityCannotBeEvaluatedYetException e) {
            implicitH = Integer.parseInt(e.getMessage());
        }
        try {
            int o = origAtomIndexes[idx[qAt] - 1];
            addImplHChiralNeighbours(implicitH, atoms[o], molecule);
        } catch (ParityCannotBeEvaluatedYetException e) {
            return false;
        }
        return true;
    }

    /**
     * Fills {@link #chneib} with the neighbours (ATOM_REARRANGED numbering) of the target atom matched to the
     * query atom: first the targets of the query neighbours, then the other neighbours.
     *
     * @param qAt internal query atom
     * @return false if the target atom is not a real atom
     * @throws ParityCannotBeEvaluatedYetException with the implicit hydrogen count if the atom has some
     */
    boolean setChiralNeighboursFromMolecule(int qAt) throws ParityCannotBeEvaluatedYetException {
        Arrays.fill(chneib, Integer.MAX_VALUE);
        int t = idx[qAt] - 1;
        if (t < 0 || origAtomIndexes[t] < 0) {
            return false;
        }
        int c = 0;
        int xq = queryData.bondOffsets[qAt];
        for (int i = 0; i < queryData.bondCounts[qAt] && c < 4; i++) {
            int tn = idx[queryData.bondToAtoms[xq + i]] - 1;
            if (tn >= 0 && tn < origAtomIndexes.length && origAtomIndexes[tn] >= 0) {
                chneib[c++] = origAtomIndexes[tn];
            }
        }
        for (int k = 0; k < bondCounts[t] && c < 4; k++) {
            int o = origAtomIndexes[bondToAtoms[bondOffsets[t] + k]];
            if (o >= 0 && !ArrayTools.contains(chneib, o)) {
                chneib[c++] = o;
            }
        }
        int implicitH = Math.max(0, atoms[origAtomIndexes[t]].getImplicitHcount());
        if (implicitH > 0) {
            throw new ParityCannotBeEvaluatedYetException(String.valueOf(implicitH));
        }
        return true;
    }

    /**
     * Completes the chiral neighbours with an implicit hydrogen, which stays {@link Integer#MAX_VALUE} in
     * {@link #chneib}.
     *
     * @param nH number of implicit hydrogens
     * @param atom the chiral atom
     * @param graph its molecule
     * @throws ParityCannotBeEvaluatedYetException if there is more than one implicit hydrogen
     */
    void addImplHChiralNeighbours(int nH, MolAtom atom, MoleculeGraph graph) throws ParityCannotBeEvaluatedYetException {
        if (nH > 1) {
            throw new ParityCannotBeEvaluatedYetException(String.valueOf(nH));
        }
    }

    // =====================================================================
    // hit validation and restoring
    // =====================================================================

    /**
     * Checks a complete hit.
     *
     * @param hit the hit in internal numbering
     * @return true if valid
     * @throws SearchException on error
     */
    protected boolean isValidHit(SearchHit hit) throws SearchException {
        return isValidHitInner(hit);
    }

    /**
     * Checks a complete hit against the search type: full and duplicate search need every target atom,
     * full fragment search every atom of the touched fragments.
     *
     * @param hit the hit in internal numbering
     * @return true if valid
     * @throws SearchException on error
     */
    protected boolean isValidHitInner(SearchHit hit) throws SearchException {
        int[] mapping = hit.getSingleHit();
        int stype = searchOptions.getSearchType();
        if (stype == SearchConstants.FULL || stype == SearchConstants.DUPLICATE) {
            boolean[] used = new boolean[strAtoms];
            for (int t : mapping) {
                if (t >= 0 && t < strAtoms) {
                    used[t] = true;
                }
            }
            for (int t = 0; t < strAtoms; t++) {
                if (!used[t] && !isSkippableTargetH(t) && !isExcluded(origAtomIndexes[t])) {
                    return false;
                }
            }
        } else if (stype == SearchConstants.FULL_FRAGMENT && !isValidFullFragmentHit(mapping)) {
            return false;
        }
        return true;
    }

    /** Plain hydrogens of a heavy target atom need no query pair in full searches; a lone H or H2 does. */
    private boolean isSkippableTargetH(int t) {
        if (searchGraph.getAtno(t) != 1) {
            return false;
        }
        int o = origAtomIndexes[t];
        return o < 0 || isCountedH(atoms[o]) && atoms[o].getBondCount() > 0
                && atoms[o].getLigand(0).getAtno() != 1;
    }

    /**
     * Checks that the hit covers every atom of the target fragments it touches.
     *
     * @param hit the hit in internal numbering
     * @return true if valid
     */
    protected boolean isValidFullFragmentHit(int[] hit) {
        int[] frag = getFragIds();
        BitSet touched = new BitSet();
        boolean[] used = new boolean[strAtoms];
        for (int t : hit) {
            if (t >= 0 && t < strAtoms) {
                used[t] = true;
                int o = origAtomIndexes[t];
                if (o >= 0) {
                    touched.set(frag[o]);
                }
            }
        }
        for (int t = 0; t < strAtoms; t++) {
            int o = origAtomIndexes[t];
            if (!used[t] && o >= 0 && touched.get(frag[o]) && !isSkippableTargetH(t) && !isExcluded(o)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Clears the state of hit-dependent matching.
     */
    void clearAmbiguousHits() {
        isHitArrayNeeded = false;
    }

    /**
     * Converts an internal hit to SEARCHER_INPUT numbering.
     *
     * @param hit the hit in internal numbering
     * @return the restored hit
     */
    protected SearchHit restoreHitIndexes(SearchHit hit) {
        int[] h = restoreSingleHitIndexes(hit.getSingleHit());
        h = restoreRearrangedSingleHitIndexes(h);
        h = restorePolymerTransformationSingleHit(h);
        return new SearchHit(h);
    }

    /**
     * Converts an internal hit to ATOM_REARRANGED numbering of both molecules; hydrogen nodes and the counted
     * hydrogens of the query get target hydrogens (an implicit one of heavy atom k as -k, MIN_VALUE for atom 0).
     *
     * @param inner internal hit
     * @return the hit indexed by the rearranged query atoms
     */
    int[] restoreSingleHitIndexes(int[] inner) {
        int qn = queryData.atomCount();
        int[] res = ArrayTools.createArray(qn, SearchConstants.HIT_UNMAPABLE);
        BitSet usedH = new BitSet();
        for (int q = 0; q < inner.length && q < queryData.origAtomIndexes.length; q++) {
            int qo = queryData.origAtomIndexes[q];
            if (qo < 0) {
                continue;
            }
            res[qo] = toRearrangedTarget(inner[q]);
            if (res[qo] >= 0 && res[qo] < atoms.length && atoms[res[qo]].getAtno() == 1) {
                usedH.set(res[qo]);
            }
        }
        for (int r = 0; r < qn; r++) {
            if (queryData.idxAtomInMatomArray[r] >= 0) {
                continue;
            }
            if (queryData.isExcluded(r)) {
                res[r] = SearchConstants.HIT_EXCLUDEDQ;
                continue;
            }
            MolAtom qh = queryData.atoms[r];
            int heavy = qh.getBondCount() == 1 ? queryData.getTarget().indexOf(qh.getLigand(0)) : -1;
            int tr = heavy >= 0 ? res[heavy] : -1;
            if (tr < 0 || tr >= atoms.length) {
                continue;
            }
            res[r] = pickTargetHydrogen(tr, usedH, res);
        }
        return res;
    }

    private int toRearrangedTarget(int t) {
        if (t < 0 || t >= strAtoms || t >= origAtomIndexes.length) {
            return SearchConstants.HIT_UNMAPABLE;
        }
        int o = origAtomIndexes[t];
        if (o >= 0) {
            return o;
        }
        int heavy = origAtomIndexes[bondToAtoms[bondOffsets[t]]];
        return heavy == 0 ? Integer.MIN_VALUE : -heavy;
    }

    private int pickTargetHydrogen(int tr, BitSet usedH, int[] res) {
        MolAtom ta = atoms[tr];
        Molecule m = getTarget();
        for (int j = 0; j < ta.getBondCount(); j++) {
            MolAtom l = ta.getLigand(j);
            int li = m.indexOf(l);
            if (li >= 0 && MoleculePropertiesUtil.isPlainH(l) && !usedH.get(li) && !isExcluded(li)) {
                usedH.set(li);
                return li;
            }
        }
        return tr == 0 ? Integer.MIN_VALUE : -tr;
    }

    /**
     * Converts a hit indexed by the rearranged query atoms to SEARCHER_INPUT query numbering.
     *
     * @param hit hit indexed by rearranged query atoms
     * @return hit indexed by input query atoms
     */
    int[] restoreRearrangedSingleHitIndexes(int[] hit) {
        int[] map = queryData.queryRearrangedToOrig;
        if (map == null) {
            return hit;
        }
        int[] res = new int[hit.length];
        for (int i = 0; i < hit.length; i++) {
            res[i < map.length && map[i] >= 0 ? map[i] : i] = hit[i];
        }
        return res;
    }

    /**
     * Undoes the polymer transformation of the hit.
     *
     * @param hit the hit
     * @return the hit in the numbering before the transformation
     */
    int[] restorePolymerTransformationSingleHit(int[] hit) {
        if (polymerMatcher == null) {
            return hit;
        }
        return polymerMatcher.restoreHitIndexes(hit);
    }
}
