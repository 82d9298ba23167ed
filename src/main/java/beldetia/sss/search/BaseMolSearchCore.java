/*
 * Runs the matching stage of a search pipeline. Callers hand in query and target MolStacks, and
 * each findNextHit call lazily builds derived layers (transformed, Markush-aromatized or
 * tautomer-expanded), chooses a search mode from the prepared structures and options, and creates
 * and configures a matching searcher. Each raw hit is then mapped back to atom indices of the
 * input layers. Three readiness flags record which parts are still valid, so only changed inputs
 * are redone between calls: setting a new query or target clears its flag, and a changed mode
 * clears the searcher flag. Both stacks must be set before hits are requested.
 */
package beldetia.sss.search;

import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.formats.MolExporter;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.options.ChemTermsFilterOption;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.pipeline.BaseMolSearchPipelineElement;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.sss.search.tautomer.FragmentAwareGenericTautomerizator;
import beldetia.sss.search.timeout.TimeLimit;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.EmptyArrays;

import com.beldetia.search.transformation.AtomIndexMapper;
import com.beldetia.search.transformation.TransformationException;
import com.beldetia.search.transformation.Transformer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Core element of the BaseMolSearch pipeline. Prepares the query and target
 * layers and delegates the matching to a searcher chosen by the search mode.
 */

public class BaseMolSearchCore implements BaseMolSearchPipelineElement {
    /**
     * Logs under the BaseMolSearch class name, so that logger's level controls the aromatization
     * trace in prepareTargetLayers.
     */
    static final Logger LOGGER = Logger.getLogger(BaseMolSearch.class.getName());
    /**
     * Each value except UNKNOWN_SEARCH_MODE selects one searcher class in createSearcher; UNKNOWN
     * falls to its default branch, which yields no searcher.
     */
    private enum SearchMode {
        UNKNOWN_SEARCH_MODE, SUBSTRUCTURE_SEARCH_MODE, RGROUP_SEARCH_MODE, REACTION_SEARCH_MODE, 
        MARKUSH_SEARCH_MODE, MARKUSH_DUPLICATE_SEARCH_MODE, MARKUSH_HOMOLOGY_SEARCH_MODE, 
        HOMOLOGY_QUERY_SEARCH_MODE, UNDEFINED_RATOM_SEARCH_MODE, MARKUSH_MCS_SEARCH_MODE
    }

    private SearchMode searchMode = SearchMode.UNKNOWN_SEARCH_MODE;
    /**
     * Cleared by setQueryMolStack and by initSearcher, set again once the current searcher has
     * received the prepared query.
     */
    private boolean searcherQueryReady = false;
    /**
     * Cleared by setTargetMolStack and by initSearcher, set again once the current searcher has
     * received the target stack.
     */
    private boolean searcherTargetReady = false;
    /**
     * False until a searcher exists for the current searchMode; setSearchMode clears it only when
     * the mode actually changes.
     */
    private boolean searcherReady = false;
    /**
     * Chooses findFirstHit over findNextHit for the next non-MATCHING fetch; reset sets it back to
     * true.
     */
    private boolean firstHitPending = true;
    /**
     * MATCHING yields only a yes/no indicator per call; any other mode iterates atom-mapped hits.
     */
    private SearchSettings.SearchHitMode searchHitMode;
    /**
     * The REPLACED layer of the target stack after preparation, null from setTargetMolStack until
     * the next prepareSearch.
     */
    private Molecule matchingTarget;
    /**
     * Holds the input layer after setQueryMolStack and is replaced by the prepared REPLACED layer
     * in prepareSearch.
     */
    private Molecule matchingQuery;
    public ExtendedSearcherBase searcher;
    private Transformer transformer = null;
    /**
     * prepareSearch forces this to false whenever tautomer expansion is needed, and nothing in
     * prepareSearch sets it back.
     */
    protected boolean isOrigTargetMayBeMarkush = true;
    private String licenseEnvironment = "";
    private boolean keepUndefRgroupOrder = false;
    private TetrahedralMatcher tetrahedralMatcher;
    private DoubleBondMatcher doubleBondMatcher;

    /**
     * Shared hit with an empty mapping, returned in MATCHING mode only to signal a match;
     * transformHitToOriginal passes it through untouched.
     */
    static final SearchHit SEARCH_HIT_INDICATOR = new SearchHit(EmptyArrays.INT2D);

    private MolStack targetMolStack;
    private MolStack queryMolStack;

    /**
     * Pre-filter matcher added to every created searcher.
     */
    
    private PreMatchMatcher preMatcher = new PreMatchMatcher();
    /**
     * The settings' own options object; selectSearchMode may rewrite its undefined R-atom option
     * from GROUP to ALL.
     */
    private MolSearchOptions searchOptions;
    private TimeLimit timeLimit;

    /**
     * Called from the constructor, so any Chem Terms filter option other than NULL fails when the
     * core is built rather than at search time.
     */
    private void checkChemTermsFilter(MolSearchOptions searchOptions) {
        if (!ChemTermsFilterOption.NULL.equals(searchOptions.getChemTermsFilterOption())) {
            throw new IllegalArgumentException("Chem Terms filtering is not supported.");
        }
    }

    /**
     * Creates a search core from the given settings.
     * 
     * @param searchSettings the settings for performing a search
     */
    public BaseMolSearchCore(SearchSettings searchSettings) {
        this.transformer = searchSettings.transformer;
        this.searchOptions = searchSettings.searchOptions;
        this.licenseEnvironment = searchSettings.licenseEnvironment;
        this.keepUndefRgroupOrder = searchSettings.keepUndefRgroupOrder;
        this.isOrigTargetMayBeMarkush = searchSettings.isOrigTargetMayBeMarkush;
        this.searchHitMode = searchSettings.searchHitMode;
        this.timeLimit = searchSettings.timeLimit;
        // Runs after searchOptions is assigned, because the check reads that field.
        checkChemTermsFilter(searchOptions);
    }

    /**
     * Sets the target molecule that we are searching.
     * 
     * @param targetMolStack the target molecule to search
     */
    @Override
    public void setTargetMolStack(MolStack targetMolStack) {
        this.targetMolStack = targetMolStack;
        this.targetMolStack.amendLayer(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
        Molecule target = this.targetMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
        SearchUtil.checkNotNullTarget(target);
        if (target instanceof RgMolecule) {
            RgMolecule rgMol = (RgMolecule) target;
            if (rgMol.getRgroupCount() == 0) {
                target = rgMol.getRoot().cloneMolecule();
            }

        }
        // Only evaluated with assertions enabled; SearchUtil.checkNotNullTarget above handles the
        // null case.
        assert target.getAtomCount() != 0;
        // Clearing these makes the next findNextHit rebuild the target layers, reselect the search
        // mode and hand the target to the searcher again.
        this.matchingTarget = null;
        searcherTargetReady = false;
    }

    private void clearSearcherQueryReady() {
        searcherQueryReady = false;
    }

    /**
     * Sets the substructure.
     * 
     * @param queryMolStack the query molecule to search
     */
    @Override
    public void setQueryMolStack(MolStack queryMolStack) {
        this.queryMolStack = queryMolStack;
        this.queryMolStack.amendLayer(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
        this.matchingQuery = this.queryMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
        SearchUtil.checkNotNullQuery(this.matchingQuery);
        assert matchingQuery != null && matchingQuery.getAtomCount() > 0;
        // The next prepareSearch therefore re-prepares the query layers and reselects the search
        // mode.
        clearSearcherQueryReady();
    }

    /**
     * Returns the unprepared input layer, whereas getMatchingQuery returns the prepared REPLACED
     * layer once a search has run.
     */
    public Molecule getQuery() {
        return queryMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
    }

    @Override
    public Molecule getMatchingQuery() {
        return this.matchingQuery;
    }

    @Override
    public Molecule getMatchingTarget() {
        return this.matchingTarget;
    }

    /**
     * Returns the next hit mapped back to the input layers, or null if there is none. 
     */
    
    @Override
    public SearchHit findNextHit() throws SearchException {
        // prepareSearch returns false only when createSearcher produced no searcher, which is
        // reported as no hit.
        if (!prepareSearch()) {
            return null;
        }
        return transformHitToOriginal(fetchSearcherHit());
    }

    /**
     * Unwraps a Supergraph target to its underlying molecule; any other target is returned as is.
     */
    protected Molecule getTargetToPrint() {
        Molecule target = getTarget();
        if (target instanceof Supergraph) {
            target = ((Supergraph) target).getMolecule();
        }
        return target;
    }

    /**
     * Stops the current search.  
     */
    
    @Override
    public void stop() {
        // Does nothing before the first searcher is created.
        if (searcher != null) {
            searcher.stop();
        }
    }

    /**
     * Shared by query and target preparation: builds the TRANSFORMED and REPLACED layers above the
     * input layer, taking exactly one of three paths (supergraph, Markush aromatization, or
     * transformer plus optional tautomer).
     */
    private void prepareTargetLayers(MolStack molStack, boolean isQuery) throws SearchException {
        molStack.amendLayer(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
        molStack.dropLayersBelow(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
        Molecule origMol = molStack.getMol(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);

        // A query gets supergraph or Markush handling only in duplicate search, while a target is
        // always eligible; e.g. a Supergraph query in substructure search gives false here and
        // takes the transformer path.
        boolean isSuperGraphFeatures = (!isQuery || searchOptions.getSearchType() == SearchConstants.DUPLICATE) && (origMol instanceof Supergraph);
        boolean isMarkushFeatures = (!isQuery || searchOptions.getSearchType() == SearchConstants.DUPLICATE) && searchOptions.isMarkushEnabled() && Supergraph.isMarkushMolecule(origMol);
        // Supergraph inputs serve directly as both layers, with no transformer, tautomer step or
        // index maps.
        if (isSuperGraphFeatures) {
            molStack.addLayer(MolStack.LayerName.TRANSFORMED, origMol);
            molStack.addLayer(MolStack.LayerName.REPLACED, origMol);
            return;
        } else if (!isSuperGraphFeatures && isMarkushFeatures) {
            // Aromatization works on a clone so the input layer keeps the original; both layers
            // then share that clone and skip the transformer and tautomer steps.
            MarkushAromata markushAromata = new MarkushAromata();
            Molecule clonedTarget = origMol.clone();
            int[][] markushAromatizedRings = markushAromata.aromatize(clonedTarget);
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Markush aromatization: ambiguous rings: ");
                for (int[] markushAromatizedRing : markushAromatizedRings) {
                    LOGGER.finer(Arrays.toString(markushAromatizedRing));
                }
            }
            molStack.addLayer(MolStack.LayerName.TRANSFORMED, clonedTarget);
            molStack.addLayer(MolStack.LayerName.REPLACED, clonedTarget);
            return;
        }        
        Molecule transformedMol = origMol;
        // The transformer works on a clone, and both directions of its atom index map are stored
        // with the layer so hits can be mapped back to input indices.
        if (transformer != null) {
            transformedMol = transformedMol.cloneMolecule();
            try {
                AtomIndexMapper mapper = transformer.transform(transformedMol);
                molStack.addLayer(MolStack.LayerName.TRANSFORMED, transformedMol, mapper.getOldToNew().getMap(), mapper.getNewToOld().getMap());
            } catch (TransformationException ex) {
                // A transformation failure is rethrown as a SearchException for the caller.
                throw new SearchException(ex);
            }
        }
        // Reached without a transformer; the input molecule itself becomes the layer, with no
        // maps.
        if (!molStack.isLayerDefined(MolStack.LayerName.TRANSFORMED)) {
            molStack.addLayer(MolStack.LayerName.TRANSFORMED, transformedMol);
        }
        Molecule adjustedMol = transformedMol;
        // Runs only for full, duplicate or full-fragment search with tautomer search switched on.
        if (isTautomerExpansionNeeded()) {
            adjustedMol = generateTautomer(molStack, adjustedMol);
        }
        molStack.addLayer(MolStack.LayerName.REPLACED, adjustedMol);
    }

    /**
     * Builds a generic tautomer with the argument 2 passed as is, and records it as the
     * GENERIC_TAUTOMER layer with forward and backward atom maps; prepareTargetLayers always
     * supplies a stack.
     */
    private Molecule generateTautomer(MolStack molStack, Molecule mol) {
        FragmentAwareGenericTautomerizator tautomerizator = new FragmentAwareGenericTautomerizator(mol, 2);
        mol = tautomerizator.getTautomer();
        if (molStack != null) {
            molStack.addLayer(MolStack.LayerName.GENERIC_TAUTOMER, tautomerizator.getTautomer(), tautomerizator.getFwdMap(), tautomerizator.getBwdMap());
        }
        return mol;
    }

    /**
     * Creates each stereo matcher once, only when stereo is not ignored and that stereo kind is
     * not ignored; a matcher left null is simply not attached by createSearcher.
     */
    private void initStereoMatchers() {
        if (searchOptions.getStereoSearchType() != SearchConstants.STEREO_IGNORE) {
            if (tetrahedralMatcher == null && !searchOptions.isIgnoreTetrahedralStereo()) {
                tetrahedralMatcher = new TetrahedralMatcher();
            }
            if (doubleBondMatcher == null && !searchOptions.isIgnoreDoubleBondStereo()) {
                doubleBondMatcher = new DoubleBondMatcher();
            }
        }
    }

    private SearchHit fetchSearcherHit() throws SearchException {
        SearchHit hit;
        // In MATCHING mode each call asks isMatching again and returns the shared indicator or
        // null; no hit iteration happens.
        if (searchHitMode == SearchSettings.SearchHitMode.MATCHING) {
            hit = searcher.isMatching() ? SEARCH_HIT_INDICATOR : null;
        } else {
            // The first fetch after a reset starts the iteration, and every later fetch continues
            // it.
            hit = firstHitPending ? searcher.findFirstHit() : searcher.findNextHit();
            firstHitPending = false;
        }
        return hit;
    }

    /**
     * Maps a searcher hit back to input indices: query atoms from SEARCHER_ORIG_INPUT to
     * BASEMOLSEARCH_CORE_INPUT, target atoms to SUPERSTRUCTURE_SWITCHED_INPUT. Null hits and
     * MATCHING mode pass through unchanged.
     */
    private SearchHit transformHitToOriginal(SearchHit hit) {
        if (searchHitMode != SearchSettings.SearchHitMode.MATCHING && hit != null) {
            MolStack.MolStackMapper q2qMapper = queryMolStack.getMapper(
                    MolStack.LayerName.SEARCHER_ORIG_INPUT,
                    MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
            MolStack.MolStackMapper t2tMapper;
            // MarkushSGSearch hits are mapped with an identity on the SEARCH_INTERNAL layer
            // instead of walking the layer chain.
            if (searcher instanceof MarkushSGSearch) {
                t2tMapper = targetMolStack.new IdentityMapper(
                        MolStack.LayerName.SEARCH_INTERNAL
                );
            } else {
                t2tMapper = targetMolStack.getMapper(
                        MolStack.LayerName.SEARCHER_ORIG_INPUT,
                        MolStack.LayerName.SUPERSTRUCTURE_SWITCHED_INPUT
                );
            }
            SearchHit qq_tt_Hit = SearchHitUtils.transformHit(hit, q2qMapper, t2tMapper);
            // Duplicate search keeps the full mapping; other searches drop the mappings of query
            // atoms lying in R-groups.
            if(searchOptions.getSearchType() == SearchConstants.DUPLICATE) {
                return qq_tt_Hit;
            }
            else {
                return SearchHitUtils.removeMappingOfAtomsInRGroup(qq_tt_Hit, matchingQuery);
            }
        }
        return hit;
    }

    private void setSearcherQuery() throws SearchException {
        SearchUtil.checkNotNullQuery(matchingQuery);
        // Deleting first lets the layer be rebuilt from the current prepared query each time a
        // searcher receives it.
        queryMolStack.deleteLayers(MolStack.LayerName.SEARCHER_ORIG_INPUT);
        queryMolStack.addLayer(MolStack.LayerName.SEARCHER_ORIG_INPUT, matchingQuery);
        searcher.setQueryMolStack(queryMolStack);
        // Verbose mode prints each query as cxsmarts, falls back to mrv if that export throws
        // IOException, and only prints the stack trace if both fail.
        if (searchOptions.verbose) {
            try {
                System.err.println("Next enumerated: " + MolExporter.exportToFormat(this.matchingQuery, "cxsmarts"));
            } catch (IOException e) {
                try {
                    System.err.println("Next enumerated: " + MolExporter.exportToFormat(this.matchingQuery, "mrv"));
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }                
        }
    }

    private void setSearcherTarget() {
        searcher.setTargetMolStack(targetMolStack);
    }

    /**
     * Checks run in a fixed order: Markush MCS, undefined R-atom group, Markush target search,
     * Markush duplicate search, then the plain modes. The method may rewrite the undefined R-atom
     * option on the given options object.
     */
    private static SearchMode selectSearchMode(Molecule origQuery, Molecule mol, MolSearchOptions searchOptions, boolean isOrigTargetMayBeMarkush) throws SearchException {
        int searchType = searchOptions.getSearchType();
        int undefRMatching = searchOptions.getUndefinedRAtom();

        if (searchOptions.getSearchType() == SearchConstants.MARKUSH_MCS) {
            return SearchMode.MARKUSH_MCS_SEARCH_MODE;
        }

        // The simplified query drives most checks; the original query is still used for the
        // Markush duplicate test below.
        Molecule query = origQuery.getSimplifiedMolecule();

        boolean molMarkushSearch = searchOptions.isMarkushEnabled();

        // Example: substructure search, a query with an undefined R-atom and non-exact atom
        // matching returns UNDEFINED_RATOM_SEARCH_MODE; a Markush target with Markush search
        // enabled throws first.
        if (searchOptions.isUndefinedRAtomMatchingGroup() && SearchUtil.hasUndefinedRAtom(query)) {
            if (molMarkushSearch && isMarkushTarget(mol)) {
                throw new UnsupportedQueryException("Undefined R-atom matching group is not supported for Markush search. "
                        + "Please choose any atom option for undefined R-atom matching.");
            }
            if (searchType != SearchConstants.DUPLICATE && !searchOptions.isExactQueryAtomMatching()) {
                return SearchMode.UNDEFINED_RATOM_SEARCH_MODE;
            }
            // For duplicate or exact matching, plain UNDEF_R_MATCHING_GROUP is downgraded to ALL
            // and selection continues; any other group variant throws, naming the conflicting
            // option.
            if (undefRMatching == SearchConstants.UNDEF_R_MATCHING_GROUP) {
                searchOptions.setUndefinedRAtom(SearchConstants.UNDEF_R_MATCHING_ALL);
            } else if (searchType == SearchConstants.DUPLICATE) {
                throw new UnsupportedQueryException("Undefined R-atom matching group is inconsistent with duplicate search.");
            } else if (searchOptions.isExactQueryAtomMatching()) {
                throw new UnsupportedQueryException("Undefined R-atom matching group is inconsistent with exact query atom matching.");
            }
        }
        // Markush target search applies only to substructure, full and full-fragment types, with
        // Markush enabled, the flag allowing it, and a target that is Markush, has a Markush query
        // atom or has homology.
        if (molMarkushSearch
                && isOrigTargetMayBeMarkush
                && (searchType == SearchConstants.SUBSTRUCTURE ||
                searchType == SearchConstants.FULL ||
                searchType == SearchConstants.FULL_FRAGMENT) &&
                isMarkushTarget(mol)) {
            boolean queryHasHomology = HomologyConstants.containsHomology(query);
            boolean targetHasHomology = HomologyConstants.containsHomology(mol);
            // Without homology on either side this is plain Markush search; with homology, the
            // GROUP_H variants are rejected.
            if (!targetHasHomology && !queryHasHomology) {
                return SearchMode.MARKUSH_SEARCH_MODE;
            } else if (undefRMatching == SearchConstants.UNDEF_R_MATCHING_GROUP_H || undefRMatching == SearchConstants.UNDEF_R_MATCHING_GROUP_H_EMPTY) {
                throw new UnsupportedQueryException("Undefined R-atom matching group is not implemented for Markush homology search.");
            } else  {
                if (undefRMatching == SearchConstants.UNDEF_R_MATCHING_GROUP) {
                    searchOptions.setUndefinedRAtom(SearchConstants.UNDEF_R_MATCHING_ALL);
                }
                boolean isHomologyTranslateAll = searchOptions.getHomologyNarrowTranslation() == HomologyTranslationOption.ALL;
                // An R-group query against a target whose only Markush feature is homology uses
                // R-group search; otherwise homology Markush search.
                return isRgSearchMode(query, isHomologyTranslateAll) && !isMarkushMoleculeExceptHomology(mol)
                       ?SearchMode.RGROUP_SEARCH_MODE:SearchMode.MARKUSH_HOMOLOGY_SEARCH_MODE;
            }
        } else if (searchType == SearchConstants.DUPLICATE && isOrigTargetMayBeMarkush
                && (Supergraph.isMarkushMolecule(mol) || Supergraph.isMarkushMolecule(origQuery))) {
            if (undefRMatching == SearchConstants.UNDEF_R_MATCHING_GROUP_H || undefRMatching == SearchConstants.UNDEF_R_MATCHING_GROUP_H_EMPTY) {
                throw new UnsupportedQueryException("Undefined R-atom matching group is not implemented for Markush SearchConstants.DUPLICATE search.");
            } else  {
                if (undefRMatching == SearchConstants.UNDEF_R_MATCHING_GROUP) {
                    searchOptions.setUndefinedRAtom(SearchConstants.UNDEF_R_MATCHING_ALL);
                }
                return SearchMode.MARKUSH_DUPLICATE_SEARCH_MODE;
            }
        }
        boolean isHomologyTranslateAll = searchOptions.getHomologyNarrowTranslation() == HomologyTranslationOption.ALL;
        // R-group queries win before reaction and homology checks; a homology query gets its own
        // mode only when homology translation is ALL, else plain substructure.
        if (isRgSearchMode(query, isHomologyTranslateAll)) {
            return SearchMode.RGROUP_SEARCH_MODE;
        } else if (query instanceof RxnMolecule) {
            return SearchMode.REACTION_SEARCH_MODE;
        } else if (isHomologyTranslateAll &&
                   HomologyConstants.containsHomology(query)) {
            return SearchMode.HOMOLOGY_QUERY_SEARCH_MODE;
        } else {
            return SearchMode.SUBSTRUCTURE_SEARCH_MODE;
        }
    }

    /**
     * returns true if the molecule is a Markush structure, has a Markush
     * query atom or contains homology groups.
     *
     * @param mol the molecule to check
     * @return true if it's a markush molecule
     */
    private static boolean isMarkushTarget(Molecule mol) {
        return Supergraph.isMarkushMolecule(mol) ||
               SearchUtil.hasMarkushQueryAtom(mol) ||
               HomologyConstants.containsHomology(mol);
    }

    /**
     * A Supergraph answers from its own expanded-feature check; other molecules go through
     * ExpansionUtil.
     */
    private static boolean isMarkushMoleculeExceptHomology(Molecule mol) {
        if (mol instanceof Supergraph) {
            return ((Supergraph) mol).hasExpandedMarkushFeature(true);
        } else {
            return ExpansionUtil.isMarkushMoleculeExceptHomology(mol);
        }
    }

    /**
     * True only for an RgMolecule with at least one R-group definition, so an R-group-free
     * RgMolecule falls through to the other modes.
     */
    private static boolean isRgSearchMode(Molecule query, boolean translateHomologyAll) {
        return query instanceof RgMolecule && ((RgMolecule) query).getRgroupCount() > 0;
    }

    /**
     * Only a real mode change invalidates the searcher, so an unchanged mode reuses the existing
     * searcher with the new inputs.
     */
    private void setSearchMode(SearchMode searchMode) {
        if (this.searchMode != searchMode) {
            this.searchMode = searchMode;
            searcherReady = false;
        }
    }

    private static boolean isFullSearchType(int searchType) {
        switch (searchType) {
            case SearchConstants.FULL:
            case SearchConstants.DUPLICATE:
            case SearchConstants.FULL_FRAGMENT:
                return true;
            default:
                return false;
        }
    }

    private boolean isTautomerExpansionNeeded() {
        boolean isTautomerSearch = searchOptions.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON || 
                searchOptions.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON_IGNORE_TAUTOMERSTEREO;
        return isFullSearchType(searchOptions.getSearchType()) && isTautomerSearch;
    }

    /**
     * Brings every stale part up to date in dependency order: layers first, since mode selection
     * reads the prepared molecules, then mode, searcher, and finally handing over query and
     * target.
     */
    private boolean prepareSearch() throws SearchException {
        initStereoMatchers();
        // Superstructure search is rejected outright here, before any preparation.
        if (searchOptions.getSearchType() == SearchConstants.SUPERSTRUCTURE) {
            throw new UnsupportedOperationException();
        }
        // Any stale part rewinds hit iteration, so changed inputs are searched from their first
        // hit.
        if (!(searcherReady && searcherQueryReady && searcherTargetReady)) {
            reset();
        }
        // Tautomer expansion disables the Markush interpretation of targets for this and every
        // later search on this core.
        if (isTautomerExpansionNeeded()) {
            isOrigTargetMayBeMarkush = false;
        }
        if (!searcherQueryReady) {
            try {
                matchingQuery = prepareQuery(queryMolStack);
            } catch (UnsupportedQueryException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new UnsupportedQueryException("Error during query initialization: " + ex.getMessage(), ex);
            }
        }
        if (!searcherTargetReady) {
            prepareTargetLayers(targetMolStack, false);
            matchingTarget = targetMolStack.getMol(MolStack.LayerName.REPLACED);
            // The prepared target also becomes SEARCHER_ORIG_INPUT, the layer the hit mapping
            // starts from.
            addSearcherOrigInput(targetMolStack);
        }

        // The mode is reselected only when the query or target changed.
        if (!searcherQueryReady || !searcherTargetReady) {
            setSearchMode(selectSearchMode(matchingQuery, matchingTarget, searchOptions, isOrigTargetMayBeMarkush));
        }

        // initSearcher clears both readiness flags, so a new searcher always receives both query
        // and target below, even if only one input changed; the layers prepared above are not
        // rebuilt.
        if (!searcherReady) {
            if (!initSearcher()) {
                return false;
            }
            configureSearcher();
        }
        if (!searcherQueryReady) {
            setSearcherQuery();
            searcherQueryReady = true;
        }
        if (!searcherTargetReady) {
            setSearcherTarget();
            searcherTargetReady = true;
        }
        // Checked only after setup, on the prepared target: a supergraph with expanded Markush
        // features while Markush is disabled throws.
        if ((matchingTarget instanceof Supergraph) 
                && ((Supergraph)matchingTarget).hasExpandedMarkushFeature(true) 
                && !searchOptions.isMarkushEnabled()) {
            throw new IllegalArgumentException("Target is Markush structure but markushEnabled is false!");
        }
        return true;
    }

    /**
     * On failure the previous searcher field stays in place and searcherReady stays false; on
     * success the prematcher is attached and both inputs must be handed over again.
     */
    private boolean initSearcher() throws SearchException {
        ExtendedSearcherBase searcher_ = createSearcher();
        if (searcher_ == null) {
            return false;
        }
        searcher_.addMatcher(preMatcher);

        searcher = searcher_;
        searcherQueryReady = false;
        searcherTargetReady = false;
        searcherReady = true;
        return true;
    }

    /**
     * Stereo matchers go only to some searchers: substructure and homology-query searches get
     * both, reaction, Markush and Markush homology get only the double-bond matcher, and the rest
     * get none.
     */
    private ExtendedSearcherBase createSearcher() throws SearchException {
        ExtendedSearcherBase newSearcher;
        switch (searchMode) {
            case SUBSTRUCTURE_SEARCH_MODE:
                newSearcher = new StructureSearch();
                addTetrahedralMatcher(newSearcher);
                addDoubleBondMatcher(newSearcher);
                break;
            case RGROUP_SEARCH_MODE:
                newSearcher = new RgSearch();
                ((RgSearch) newSearcher).setLicenseEnvironment(licenseEnvironment);
                break;
            case REACTION_SEARCH_MODE:
                newSearcher = SearchPortal.getReactionSearch();
                addDoubleBondMatcher(newSearcher);
                break;
            case MARKUSH_SEARCH_MODE:
                newSearcher = new MarkushSGSearch();
                addDoubleBondMatcher(newSearcher);
                ((MarkushSGSearch) newSearcher).setLicenseEnvironment(licenseEnvironment);
                break;
            case MARKUSH_DUPLICATE_SEARCH_MODE:
                newSearcher = new MarkushPerfectSearch();
                break;
            case MARKUSH_HOMOLOGY_SEARCH_MODE:
                newSearcher = new HomologySGSearch();
                addDoubleBondMatcher(newSearcher);
                break;
            case HOMOLOGY_QUERY_SEARCH_MODE:
                newSearcher = new HomologySGSearch(true);
                addTetrahedralMatcher(newSearcher);
                addDoubleBondMatcher(newSearcher);
                break;
            case UNDEFINED_RATOM_SEARCH_MODE:
                newSearcher = new UndefinedRAtomSearch();
                ((UndefinedRAtomSearch) newSearcher).setKeepGroupOrder(keepUndefRgroupOrder);
                break;
            case MARKUSH_MCS_SEARCH_MODE:
                newSearcher = new MarkushMcsSearch();
                ((MarkushMcsSearch) newSearcher).setLicenseEnvironment(licenseEnvironment);
                break;
            default:
                newSearcher = null;
        }
        return newSearcher;
    }

    private void addTetrahedralMatcher(ExtendedSearcherBase searcher) {
        if (tetrahedralMatcher != null) {
            searcher.addMatcher(tetrahedralMatcher);
        }
    }

    private void addDoubleBondMatcher(ExtendedSearcherBase searcher) {
        if (doubleBondMatcher != null) {
            searcher.addMatcher(doubleBondMatcher);
        }
    }

    /**
     * Query counterpart of target preparation; its prepared REPLACED layer becomes matchingQuery.
     */
    private Molecule prepareQuery(MolStack molStack) throws SearchException {
        molStack.dropLayersBelow(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
        prepareTargetLayers(molStack, true);
        return molStack.getMol(MolStack.LayerName.REPLACED);
    }

    /**
     * Target-side SEARCHER_ORIG_INPUT; the query side is set in setSearcherQuery.
     */
    private void addSearcherOrigInput(MolStack molStack) {
        molStack.addLayer(MolStack.LayerName.SEARCHER_ORIG_INPUT, molStack.getMol(MolStack.LayerName.REPLACED));
    }


    /**
     * Reads the core's options but writes the searcher's: e.g. duplicate search with charge
     * matching ignored also ignores implicit H on the searcher's options.
     */
    private void applyChargeMatching(MolSearchOptions options) {
        if (searchOptions.getChargeMatching() == SearchConstants.CHARGE_MATCHING_IGNORE && searchOptions.getSearchType() == SearchConstants.DUPLICATE) {
            options.setImplicitHMatching(SearchConstants.IMPLICIT_H_MATCHING_IGNORE);
        }
    }

    /**
     * The searcher gets a new MolSearchOptions of the same type filled by clonecopy and then
     * adjusted, so charge and tautomer adjustments are set on that object, not on the core's
     * options. The time limit is applied for every accepted search type.
     */
    private void configureSearcher() throws SearchException {
        int searchType = searchOptions.getSearchType();
        if (searchType == SearchConstants.SUBSTRUCTURE ||
            searchType == SearchConstants.SUPERSTRUCTURE ||
            searchType == SearchConstants.FULL ||
            searchType == SearchConstants.FULL_FRAGMENT ||
            searchType == SearchConstants.DUPLICATE ||
            searchType == SearchConstants.NO_SCREEN ||
            searchType == SearchConstants.MARKUSH_MCS) {

            MolSearchOptions opts = new MolSearchOptions(searchOptions.getSearchType());
            searchOptions.clonecopy(opts);
            applyChargeMatching(opts);
            if (isTautomerExpansionNeeded()) {
                // With tautomer expansion, a tautomer-region comparator using the core's isotope
                // matching setting is added to the searcher's options.
                opts.addUserComparator(new TautomerRegionComparator(searchOptions.getIsotopeMatching()));
            }
            searcher.setSearchOptions(opts);
        } else {
            // Any search type outside the listed ones is rejected when the searcher is configured.
            throw new IllegalArgumentException("MolSearch: Unknown search type: " + searchType);
        }
        searcher.setTimeLimit(timeLimit);
    }

    /**
     * Returns the stereo matching directions computed by the current searcher.
     *
     * @param targetCipAtomMap the atom index array passed to the searcher
     * @return the direction table
     */
    @Override
    public Hashtable<String, Boolean> getStereoMatchingDirections(int[] targetCipAtomMap) {
        // Answers from whichever searcher is current, so it reflects the last prepared search.
        return searcher.findStereoMatchingDirections(targetCipAtomMap);
    }

    /**
     * changes the flag indicating that the target may be Markush structure
     * with rgroups or not
     * @param isOrigTargetMayBeMarkush
     */
    public void setOrigTargetMayBeMarkush(boolean isOrigTargetMayBeMarkush) {
        // Takes effect at the next mode selection, which happens only after the query or target
        // changes.
        this.isOrigTargetMayBeMarkush = isOrigTargetMayBeMarkush;
    }

    /**
     * Gives information if the given query on the given target results in 
     * a Markush search or not. The choice depends on the query and target 
     * structures as well as on the search options.
     * @param query The query structure.
     * @param target The target structure.
     * @param searchOptions Search options.
     * @param isOrigTargetMayBeMarkush Indicates if the target can possibly 
     *                                 be interpreted as Markush structure.
     * @return true if a Markush search would be performed, false otherwise
     *         or if the search mode cannot be determined
     */
    public static boolean isMarkushSearchMode(Molecule query, Molecule target, 
            MolSearchOptions searchOptions, boolean isOrigTargetMayBeMarkush) {
        // Runs selection on a new options object passed to clonecopy, so any option rewrite inside
        // selectSearchMode lands on that object. Only MARKUSH_SEARCH_MODE counts, and a
        // SearchException yields false.
        try {
            MolSearchOptions opts = new MolSearchOptions(searchOptions.getSearchType());
            searchOptions.clonecopy(opts);
            SearchMode searchMode = selectSearchMode(query, target, opts, isOrigTargetMayBeMarkush);
            return searchMode == SearchMode.MARKUSH_SEARCH_MODE;
        } catch (SearchException ex) {
            return false;
        }
    }
    
    /**
     * Sets whether the undefined R-atom search keeps the group order of
     * the undefined attachment points.
     * @param keepUndefRgroupOrder
     */
    public void setKeepUndefRgroupOrder(boolean keepUndefRgroupOrder) {
        // Read only in createSearcher, so it affects only undefined R-atom searchers created
        // afterwards.
        this.keepUndefRgroupOrder = keepUndefRgroupOrder;
    }
    
    /**
     * The unprepared input layer of the target, not the REPLACED layer returned by
     * getMatchingTarget.
     */
    public Molecule getTarget() {
        return targetMolStack.getMol(MolStack.LayerName.BASEMOLSEARCH_CORE_INPUT);
    }
    
    /** 
     * Sets the pre-match matcher added to newly created searchers. 
     */
    @Override
    @Deprecated
    public void setPreMatcher(PreMatchMatcher preMatcher) {
        // Only searchers created after this call get the new matcher; the current searcher keeps
        // the old one.
        this.preMatcher = preMatcher;
    }
    
    /**
     * After calling reset the search begins from the beginning. 
     */
    
    @Override
    public void reset() {
        // Only rewinds hit iteration; prepared layers, mode and searcher are kept.
        firstHitPending = true;
    }
}
