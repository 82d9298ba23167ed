package beldetia.sss.search;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.sss.SearchConstants;
import beldetia.sss.matcher.StructureMatcher;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.pipeline.BaseMolSearchPipelineElement;
import beldetia.sss.search.pipeline.OrderSensitiveFilter;
import beldetia.sss.search.pipeline.QueryEnumeratorElement;
import beldetia.sss.search.pipeline.QueryTargetSwapper;
import beldetia.sss.search.pipeline.SearchSettings;
import beldetia.sss.search.pipeline.SgroupExpander;
import beldetia.sss.search.pipeline.TimeoutHandler;
import beldetia.sss.search.pipeline.TrivialSearchCaseFilter;
import beldetia.sss.search.timeout.CountDownTimer;
import beldetia.sss.search.timeout.TimeLimits;
import beldetia.struc.Molecule;

import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.transformation.Transformer;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;

public class BaseMolSearch implements Licensable, StructureMatcher, SimpleSearcher {
    private BaseMolSearchPipelineElement pipeline;
    private MolStack targetStack;
    private MolStack queryStack;
    private boolean targetChanged;
    private boolean queryChanged;
    SearchSettings settings;
	
	public BaseMolSearch(Transformer transformer, MolSearchOptions searchOptions){
        this.settings = new SearchSettings(searchOptions);
        this.settings.transformer = transformer;
	}

	public BaseMolSearch(MolSearchOptions searchOptions) {
		settings = new SearchSettings(searchOptions);
	}

	/**
	 * The stacks are rebuilt from the input molecule and exclude list, so derived layers are not
	 * shared with the source. The pipeline is built on the first search.
	 */
	public BaseMolSearch(BaseMolSearch baseMolSearch, MolSearchOptions newSearchOptions) {
        settings = new SearchSettings(baseMolSearch.settings);
        settings.setSearchOptions(newSearchOptions);
        queryStack = copyStack(baseMolSearch.queryStack);
        targetStack = copyStack(baseMolSearch.targetStack);
	}
	
	public BaseMolSearch() {
        settings = new SearchSettings();
	}

    /**
     * Sets the query molecule without excluded atoms.
     * @param molecule query molecule which has to be set
     */
    @Override
    public void setQuery(Molecule molecule) {
        setQuery(molecule, null);
    }

    @Override
    public void setTarget(Molecule molecule) {
        setTarget(molecule, null);
    }

    @Override
    public Molecule getMatchingQuery() {
        // pipeline is null before the first search and after any invalidation, so this throws
        // NullPointerException then.
        return pipeline.getMatchingQuery();
    }

    @Override
    public Molecule getMatchingTarget() {
        return pipeline.getMatchingTarget();
    }

    @Override
    public boolean isMatching() throws SearchException {
        prepareSearch(SearchSettings.SearchHitMode.MATCHING);
        pipeline.reset();
        return searchNextHit() != null;
    }

    @Override
    public SearchHit findFirstHit() throws SearchException {
        prepareSearch(SearchSettings.SearchHitMode.HITS);
        pipeline.reset();
        return searchNextHit();
    }

    /**
     * No reset here, unlike findFirstHit, so successive calls continue the enumeration unless the
     * inputs changed.
     */
    @Override
    public SearchHit findNextHit() throws SearchException {
        prepareSearch(SearchSettings.SearchHitMode.HITS);
        return searchNextHit();
    }

    private SearchHit searchNextHit() throws SearchException {
        return SearchUtil.invokeSearchWithExceptionWrapping(new Callable<SearchHit>() {
            public SearchHit call() throws Exception {
                return pipeline.findNextHit();
            }
        }, queryStack, targetStack);
    }

    /**
     * The pipeline is built lazily and only rebuilt after invalidation. The changed flags are
     * cleared last, so a later findNextHit with the same inputs continues the current enumeration
     * instead of resetting it.
     */
    private void prepareSearch(SearchSettings.SearchHitMode searchHitMode) throws SearchException {
        requireQueryAndTarget();
        // The hit mode is fixed when the pipeline is built, so switching between isMatching and
        // hit enumeration forces a rebuild.
        if (settings.searchHitMode != searchHitMode) {
            settings.searchHitMode = searchHitMode;
            invalidatePipeline();
        }
        if (pipeline == null) {
            // The license is checked only when a pipeline is built, not on every search call.
            verifyLicense();
            pipeline = buildPipeline(settings);
            pipeline.setQueryMolStack(queryStack);
            pipeline.setTargetMolStack(targetStack);
            pipeline.setPreMatcher(settings.preMatcher);
        } else {
            if (queryChanged) {
                pipeline.setQueryMolStack(queryStack);
            }
            if (targetChanged) {
                pipeline.setTargetMolStack(targetStack);
            }
            // A reset is needed even though the stacks were replaced in place, so enumeration
            // restarts on the new input.
            if (queryChanged || targetChanged) {
                pipeline.reset();
            }
        }
        targetChanged = false;
        queryChanged = false;
    }

    private void requireQueryAndTarget() throws SearchException {
        if (queryStack == null) {
            throw new SearchException("Query is not set");
        }
        if (targetStack == null) {
            throw new SearchException("Target is not set");
        }
    }

    private BaseMolSearchPipelineElement buildPipeline(SearchSettings settings) {
        int stype = settings.searchOptions.getSearchType();
        // search type 6 is run as a swapped query-target search
        boolean queryTargetSwapped = stype == SearchConstants.SUPERSTRUCTURE;
        // The countdown starts when the pipeline is built, so a reused pipeline keeps counting
        // from that moment.
        CountDownTimer timer = TimeLimits.countDownFrom(settings.searchOptions.getTimeoutLimitMilliseconds());
        settings.timeLimit = timer;

        // For superstructure search, the core elements get converted substructure settings. The
        // outer filters still see the original settings.
        SearchSettings coreSettings = queryTargetSwapped ? getConvertedSettingsForSuperstructureSearch(settings) : settings;
        BaseMolSearchPipelineElement pipelineHead = new BaseMolSearchCore(coreSettings);

        // Elements wrap inward, so calls enter at TimeoutHandler and pass through the
        // trivial-case, Sgroup and order-sensitivity filters, the optional swapper and enumerator,
        // and reach BaseMolSearchCore last.
        if (stype != SearchConstants.DUPLICATE) {
            pipelineHead = new QueryEnumeratorElement(coreSettings, pipelineHead);
        }

        if (queryTargetSwapped) {
            pipelineHead = new QueryTargetSwapper(pipelineHead);
        }

        OrderSensitiveFilter orderSensitivityFilter = new OrderSensitiveFilter(settings, pipelineHead);
        SgroupExpander sgroupFilter = new SgroupExpander(settings, orderSensitivityFilter);
        TrivialSearchCaseFilter trivialCaseFilter = new TrivialSearchCaseFilter(settings, sgroupFilter);
        return new TimeoutHandler(timer, trivialCaseFilter);
    }

    private static SearchSettings getConvertedSettingsForSuperstructureSearch(SearchSettings oldSettings) {
        MolSearchOptions convertedOptions = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
        // since superstructure search is implemented using substructure search by swapping query-target pair
        // search-related options needs to be transferred between the converted query and target
        oldSettings.searchOptions.clonecopyOptions(convertedOptions);
        // Query and target swap roles, so their absolute-stereo flags are exchanged to stay
        // attached to the same molecules.
        if (oldSettings.searchOptions.getSearchType() == SearchConstants.SUPERSTRUCTURE) {
            convertedOptions.setQueryAbsoluteStereo(oldSettings.searchOptions.isTargetAbsoluteStereo());
            convertedOptions.setTargetAbsoluteStereo(oldSettings.searchOptions.isQueryAbsoluteStereo());
        }
        SearchSettings convertedSettings = new SearchSettings(oldSettings);
        convertedSettings.searchOptions = convertedOptions;
        return convertedSettings;
    }

    /**
     * {@inheritDoc}
     * Has no effect if no search pipeline has been built yet.
     */
    @Override
    public void stop() {
        if (pipeline != null) {
            pipeline.stop();
        }
    }

    @Override
    public void setTransformer(Transformer transformer){
        settings.transformer = transformer;
        invalidatePipeline();
    }

    /**
     * Sets the query molecule. Alonside with the {@link #setTarget(Molecule)} method the query to target pair have to be set before running a search.
     * @param mol molecule to use as query
     * @param exclude the atomindices that have to ommited from query
     */
    @Override
    public void setQuery(Molecule mol, int[] exclude) {
        SearchUtil.checkNotNullQuery(mol);
        // Pre-matched atom pairs refer to indices of the previous query, so they are cleared here.
        this.queryStack = createStack(mol, exclude);
        this.queryChanged = true;
        settings.preMatcher.clearMatch();
    }

    /**
     * Sets the target molecule. Alongside with the {@link #setQuery(Molecule)} method the query to target pair have to be set before running a search.
     * @param mol molecule to use as target
     * @param exclude the atomindices that have to ommited from target
     */
    @Override
    public void setTarget(Molecule mol, int[] exclude) {
        SearchUtil.checkNotNullTarget(mol);
        this.targetStack = createStack(mol, exclude);
        // clearMatch invalidates the pipeline only when pre-matches existed. Otherwise the changed
        // flag alone makes the next search pick up the new target.
        clearMatch(); //unseting user preferences
        settings.preMatcher.clearMatch();
        this.targetChanged = true;
    }

    /**
     * removes the pre matching of querymatom->targetmatom
     */
    @Override
    public void clearMatch() {
        if (!settings.preMatcher.empty()){
            settings.preMatcher.clearMatch();
            invalidatePipeline();
        }

    }

    /**
     * Settings are captured when a pipeline is built, so every setter that changes them must call
     * this. Layers derived below SUPERSTRUCTURE_SWITCHED_INPUT are dropped so the next build
     * starts from the layers createStack made.
     */
    private void invalidatePipeline() {
        this.pipeline = null;

        if (this.queryStack != null) {
            queryStack.dropLayersBelow(MolStack.LayerName.SUPERSTRUCTURE_SWITCHED_INPUT);
        }
        if (this.targetStack != null) {
            targetStack.dropLayersBelow(MolStack.LayerName.SUPERSTRUCTURE_SWITCHED_INPUT);
        }
    }

    /**
     * Set a single preference.
     * @param queryAtom query atom index
     * @param targetAtom target atom index that is set as preference
     */
    @Override
    public void addMatch(int queryAtom, int targetAtom) {
        settings.preMatcher.addMatch(queryAtom, targetAtom);
        invalidatePipeline();
    }

    /**
     * <b>Experimental!</b>
     * Sets whether original target molecule may be a Markush structure.
     * @param mayBeMarkush whether the original target may be a Markush structure
     */
    @Override
    public void setOrigTargetMayBeMarkush(boolean mayBeMarkush) {
        settings.isOrigTargetMayBeMarkush = mayBeMarkush;
        invalidatePipeline();
    }

    /**
     * <b>Experimental!</b>
     * Sets whether textual order matters among identical marks if atoms are not connected properly to core and each other.
     * @param keep whether the order of undefined R-groups is kept
     */
    @Override
    public void setKeepUndefRgroupOrder(boolean keep) {
        settings.keepUndefRgroupOrder = keep;
        invalidatePipeline();
    }

    /**
     * Returns the stereo matching directions on the target for the given query atoms.
     * @param queryAtoms atoms that have to be mapped to the target
     * @return atompair indices hashtable of the query with stored directions
     */
    @Override
    public Hashtable<String, Boolean> getStereoMatchingDirections(int[] queryAtoms) {
        // Throws NullPointerException if no pipeline has been built yet.
        return pipeline.getStereoMatchingDirections(queryAtoms);
    }

    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Structure Search",
                settings.licenseEnvironment);
    }

    private void verifyLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Structure Search",
                settings.licenseEnvironment);
    }

    @Override
    public void setLicenseEnvironment(String licenseEnvironment) {
        settings.licenseEnvironment = licenseEnvironment;
        invalidatePipeline();
    }

    public void addMatch(int[] queryAtom, int[] targetAtom, int matchedQueryAtom) {
        settings.preMatcher.addMatch(queryAtom, targetAtom, matchedQueryAtom);
        invalidatePipeline();
    }

    public SearchHit[] findAllHits() throws SearchException {
        SearchHit hit = this.findFirstHit();
        // null, not an empty array, is returned when there is no hit.
        if (hit == null) return null;
        List<SearchHit> hits = new ArrayList<SearchHit>();
        while (hit != null) {
            hits.add(hit);
            hit = this.findNextHit();
        }
        return hits.toArray(new SearchHit[hits.size()]);
    }

    public final int[] findFirst() throws SearchException {
        SearchHit hit = this.findFirstHit();
        return hit != null ? hit.getSingleHit() : null;
    }

    public Molecule getQuery() {
        // Throws NullPointerException if no query has been set.
        return queryStack.getMol(MolStack.LayerName.BASEMOLSEARCH_INPUT);
    }

    public Molecule getTarget() {
        return targetStack.getMol(MolStack.LayerName.BASEMOLSEARCH_INPUT);
    }

    final BitSet collectHitAtoms(int queryIdx) throws SearchException {
        // The initial size is only a hint. BitSet grows, so the offset bits set for negative
        // entries still fit.
        BitSet result = new BitSet(getTarget().getAtomCount());
        // Iteration starts from findFirst, which resets the pipeline. A search already in progress
        // on this instance is restarted, not continued.
        for (int[] hit = findFirst(); hit != null; ) {
            if (hit[queryIdx] >= 0) {
                result.set(hit[queryIdx]);
            } else {
                // Negative hit entries are stored past the target's atoms at atomCount + |value|.
                // With 10 target atoms, -3 sets bit 13. Integer.MIN_VALUE is mapped to offset 0
                // (bit 10) because negating it overflows back to MIN_VALUE, and BitSet.set would
                // then throw on the negative index.
                result.set((hit[queryIdx] == Integer.MIN_VALUE ? 0 : -hit[queryIdx]) + getTarget().getAtomCount());
            }
            SearchHit nextHit = findNextHit();
            hit = nextHit == null ? null : nextHit.getSingleHit();
        }
        return result;
    }

    private MolStack copyStack(MolStack stack) {
        if (stack == null) {
            return null;
        }
        Molecule mol = stack.getMol(MolStack.LayerName.BASEMOLSEARCH_INPUT);
        int[] excludeList = (int[]) stack.getJunk(MolStack.HauledLabel.EXCLUDE_LIST);
        return createStack(mol, excludeList);
    }
    
    private MolStack createStack(Molecule mol, int[] excludeList) {
        MolStack stack = new MolStack(mol, MolStack.LayerName.BASEMOLSEARCH_INPUT);
        // The exclude list is kept on the stack so copyStack can rebuild an equivalent stack.
        stack.addJunk(MolStack.HauledLabel.EXCLUDE_LIST, excludeList);
        stack.amendLayer(MolStack.LayerName.SUPERSTRUCTURE_SWITCHED_INPUT);
        return stack;
    }

}
