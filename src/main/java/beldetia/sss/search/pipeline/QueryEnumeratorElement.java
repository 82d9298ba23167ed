/*
 * Feeds a delegate element, one after another, each enumerated variant of the query found at the
 * ENUMERATION_INPUT layer of the query stack, and moves on to the next variant whenever the
 * delegate runs out of hits. Setup is lazy: setQueryMolStack only records the stack, and the first
 * findNextHit builds the enumerator and pushes the first variant. Each variant replaces the layers
 * below ENUMERATION_INPUT with an optional MARKUSH_ENUMERATED layer and an ENUMERATION_OUTPUT
 * layer before the delegate gets the stack. In HITS mode, hits are mapped back to
 * ENUMERATION_INPUT atom indexes, so setTargetMolStack must have been called first.
 */
package beldetia.sss.search.pipeline;

import beldetia.enumeration.EnumeratedMol;
import beldetia.enumeration.SearchEnumeratorFactory;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchHitUtils;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.sss.search.UnsupportedQueryException;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.tautomer.FragmentAwareGenericTautomerizator;
import beldetia.struc.Molecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.transformation.AromatizationDataProvider;
import com.beldetia.search.transformation.TransformationException;
import com.beldetia.search.util.rgmol.RgMolChecker;
import com.beldetia.search.util.rgmol.RgMolValidator;

import java.util.Iterator;

public class QueryEnumeratorElement extends AbstractDelegatorSearchElement {
    private MolStack queryStack;
    private MolStack targetStack;
    private SearchSettings settings;
    private Iterator<? extends EnumeratedMol> enumerator;
    /**
     * Cleared by setQueryMolStack, and by reset after more than one variant, so that the next
     * findNextHit rebuilds the enumerator.
     */
    private boolean initialized = false;
    private boolean stopped = false;

    /**
     * Counts the variants taken from the current enumerator, including the first one. If only one
     * was taken, the delegate still holds the first variant and reset can keep the enumerator;
     * after two or more, the enumerator must be rebuilt to start from the first variant again.
     */
    private int enumeratedCount = 0;

    public QueryEnumeratorElement(SearchSettings settings, BaseMolSearchPipelineElement delegate) {
        super(delegate);
        this.settings = settings;
        // Duplicate search is not handled by this element; the check runs only when assertions are
        // enabled.
        assert settings.searchOptions.getSearchType() != SearchConstants.DUPLICATE;
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        // After this call the enumerator exists and the first variant is already on the stack held
        // by the delegate.
        ensureInitialized();
        // Example: with three variants where only the third matches, the first two calls to the
        // delegate return null, each followed by pushing the next variant, and the hit from the
        // third is returned. Null comes back once the enumerator is exhausted or stop was called.
        do {
            SearchHit result = super.findNextHit();
            if (result != null) {
                return remapHit(result);
            }
        } while (!stopped && enumerateNext(false));

        return null;
    }

    private void ensureInitialized() {
        if (!initialized) {
            try {
                initEnumerator();
            } catch (UnsupportedQueryException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new UnsupportedQueryException("Error during query initialization: " + ex.getMessage(), ex);
            }
            initialized = true;
        }
    }

    /**
     * Returns false when no variant is left. The first flag skips the layer drop, because
     * initEnumerator has already dropped those layers.
     */
    private boolean enumerateNext(boolean first) throws SearchException {
        final EnumeratedMol next;
        try {
            if (!enumerator.hasNext()) {
                return false;
            }
            next = enumerator.next();
            enumeratedCount++;
        } catch (IllegalArgumentException ex) {
            throw new UnsupportedQueryException("Error enumerating query molecule", ex);
        }

        Molecule enumeratedMol = next.getMol();
        if (!first) {
            // Removes the layers pushed for the previous variant, so the new layers sit directly
            // on ENUMERATION_INPUT.
            queryStack.dropLayersBelow(MolStack.LayerName.ENUMERATION_INPUT);
        }

        addNonEnumeratedLayer(enumeratedMol);

        // No forward map is given; the variant-to-original root index map is passed in the
        // position where tautomerize passes its backward map, and remapHit relies on it through
        // getMapper.
        queryStack.addLayer(
                MolStack.LayerName.ENUMERATION_OUTPUT,
                enumeratedMol, null,
                next.getEnumToOrigRootIndexMap()
            );

        // The whole stack is passed again, so the delegate sees the new top layer.
        delegate.setQueryMolStack(queryStack);
        return true;
    }

    private SearchHit remapHit(SearchHit result) {
        // MATCHING mode returns hits untouched. In HITS mode, query indexes go from
        // ENUMERATION_OUTPUT back to ENUMERATION_INPUT, target indexes are mapped by identity, and
        // mappings of query atoms inside R-groups are then removed.
        if (settings.searchHitMode == SearchSettings.SearchHitMode.MATCHING || result == null) {
            return result;
        }

        return SearchHitUtils.removeMappingOfAtomsInRGroup(
                SearchHitUtils.transformHit(
                        result,
                        queryStack.getMapper(
                                MolStack.LayerName.ENUMERATION_OUTPUT,
                                MolStack.LayerName.ENUMERATION_INPUT
                        ),
                        targetStack.new IdentityMapper(MolStack.LayerName.ENUMERATION_INPUT)
                ),
                queryStack.getMol(MolStack.LayerName.ENUMERATION_INPUT)
            );
    }

    private void addNonEnumeratedLayer(Molecule enumeratedMol) throws SearchException {
        // When the enumerator attaches a non-enumerated molecule, that molecule is transformed
        // without recording a tautomer layer, written back into the property, and pushed as
        // MARKUSH_ENUMERATED.
        if (enumeratedMol.getPropertyObject("nonEnumeratedMol") != null) {
            Molecule nonEnumeratedMol = transformQuery((Molecule) enumeratedMol.getPropertyObject("nonEnumeratedMol"), null);
            enumeratedMol.setPropertyObject("nonEnumeratedMol", nonEnumeratedMol);
            queryStack.addLayer(MolStack.LayerName.MARKUSH_ENUMERATED, nonEnumeratedMol);
        }
    }

    @Override
    public void stop() {
        // Set before forwarding, so that findNextHit does not advance to another variant once the
        // delegate returns null.
        stopped = true;
        super.stop();
    }

    @Override
    public void reset() {
        super.reset();
        stopped = false;
        if (enumeratedCount > 1) {
            initialized = false;
        }
    }

    @Override
    public void setQueryMolStack(MolStack queryStack) {
        this.queryStack = queryStack;
        // The stack is not passed to the delegate here; the delegate receives it in enumerateNext,
        // after the first variant is pushed.
        queryStack.amendLayer(MolStack.LayerName.ENUMERATION_INPUT);
        initialized = false;
    }

    @Override
    public void setTargetMolStack(MolStack targetStack) {
        // Kept for the identity mapper that remapHit builds.
        super.setTargetMolStack(targetStack);
        this.targetStack = targetStack;
    }

    private void initEnumerator() throws SearchException {
        Molecule queryMol = queryStack.getMol(MolStack.LayerName.ENUMERATION_INPUT);
        // Discards any layers left from an earlier enumeration of this query.
        queryStack.dropLayersBelow(MolStack.LayerName.ENUMERATION_INPUT);
        final Molecule inputMol = queryMol;
        // Records whether the caller set the property. If not, the value added by
        // setAromatizationData is removed again once the first variant has been enumerated. The
        // removal works on inputMol, which stays the original even if homology conversion replaces
        // queryMol.
        final boolean ownAromatization = inputMol.getPropertyObject("AROMATIZATION_METHOD") != null;
        if (settings.transformer instanceof AromatizationDataProvider) {
            setAromatizationData((AromatizationDataProvider) settings.transformer, queryMol);
        }

        // The converted molecule is only used to build the enumerator; the ENUMERATION_INPUT layer
        // keeps the unconverted query.
        queryMol = convertHomology(queryMol);

        final int flags = getEnumerationFlags(queryMol);
        enumerator = SearchEnumeratorFactory.create(queryMol, flags, settings.searchOptions);

        // Reset before the first variant, so the count is 1 right after setup.
        enumeratedCount = 0;
        enumerateNext(true);
        if (settings.transformer instanceof AromatizationDataProvider && !ownAromatization) {
            inputMol.setPropertyObject("AROMATIZATION_METHOD", null);
        }
    }

    private static void setAromatizationData(AromatizationDataProvider provider, Molecule queryMol) {
        AromatizationMethod aromatizationMethod = provider.getAromatizationMethod();
        // The molecule's own setting always wins, and NONE never sets the property.
        if (queryMol.getPropertyObject("AROMATIZATION_METHOD") == null &&
            aromatizationMethod != AromatizationMethod.NONE) {
            queryMol.setPropertyObject("AROMATIZATION_METHOD", aromatizationMethod.getCode());
        }
    }

    private Molecule convertHomology(Molecule queryMol) {
        if (settings.searchOptions.getHomologyNarrowTranslation() == HomologyTranslationOption.ALL &&
                HomologyConstants.containsQueryConvertibleHomology(queryMol)) {
            queryMol = new HomologyConversionUtil(queryMol, false, true).getConvertedMol();
        }
        return queryMol;
    }

    private int getEnumerationFlags(Molecule queryMol) {
        try {
            // Validation failures become UnsupportedQueryException.
            RgMolValidator.validate(queryMol);
        } catch (IllegalArgumentException ex) {
            throw new UnsupportedQueryException("Error with query: " + ex.getMessage(), ex);
        }

        final SearchOptions options = settings.getSearchOptions();

        final boolean tautomerSearch = (options.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON) ||
                (options.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON_IGNORE_TAUTOMERSTEREO);
        // Full-type tautomer searches tautomerize through transformQuery and disable vague bonds,
        // while other types enumerate tautomers. Example: SUBSTRUCTURE with TAUTOMER_SEARCH_ON
        // gives tautomerEnum true and the option's vague bond level; FULL with the same option
        // gives tautomerEnum false and VAGUE_BOND_OFF.
        final boolean tautomerEnum = !isTautomerSearch() && tautomerSearch;

        final int vagueBond = (isTautomerSearch() ? SearchConstants.VAGUE_BOND_OFF : options.getVagueBondLevel());
        int enumFlags = SearchUtil.getEnumerationOption(
                options.isExactQueryAtomMatching(),
                options.isExactBondMatching(),
                tautomerEnum,
                vagueBond);

        // R-group enumeration is skipped when undefined R-atom group matching is on and the query
        // has an undefined R atom. It is also skipped for DUPLICATE searches and for complex
        // queries.
        if (!options.isUndefinedRAtomMatchingGroup()
                || !SearchUtil.hasUndefinedRAtom(queryMol)) {
            if (options.getSearchType() != SearchConstants.DUPLICATE &&
                    !RgMolChecker.isComplexQuery(queryMol)) {
                enumFlags |= SearchEnumeratorFactory.ENUMERATE_RGROUPS;
            }
        }

        return enumFlags;
    }

    private static boolean isFullSearchType(int searchType) {
        switch (searchType) {
            case SearchConstants.FULL:
            case SearchConstants.DUPLICATE:
            case SearchConstants.FULL_FRAGMENT:
                return true;
        }
        return false;
    }


    /**
     * Return true if tautomer search type is enabled in the search options,
     * and the search type is one of the full search types.
     */
    private boolean isTautomerSearch() {
        final SearchOptions options = settings.getSearchOptions();
        boolean mobileHsSearch = (options.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON) ||
                (options.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON_IGNORE_TAUTOMERSTEREO);

        return isFullSearchType(options.getSearchType()) && mobileHsSearch;
    }

    /**
     * This method transforms the query molecule by running system tautomerization
     * and/or applying transformer(s) on the query.
     * @param queryStack The storage of different layers of query molecules during
     *                   the search. The tautomerized version of the query will be
     *                   stored as a new layer iff tautomerization is also performed.
     * @param queryMol The (usually unprepared) initial query structure that is to
     *				   be tautomerized and/or transformed.
     * @return The (transformed) molecule that should be used as query in the
     *		   pipeline from now forward.
     * @throws SearchException If the transformer fails.
     */
    private Molecule transformQuery(Molecule queryMol, MolStack queryStack) throws SearchException {
        Molecule retVal = queryMol;
        if(settings.transformer != null){
        	// The transformer works on a clone, so the caller's molecule is left unchanged.
        	retVal = retVal.cloneMolecule();
            try {
                settings.transformer.transform(retVal);
            } catch (TransformationException ex) {
                throw new SearchException(ex);
            }
        }

        if (isTautomerSearch()) {
            retVal = tautomerize(queryStack, retVal);
        }
        return retVal;
    }

    private Molecule tautomerize(MolStack queryStack, Molecule queryMol) {
        FragmentAwareGenericTautomerizator systemTautomerizator = new FragmentAwareGenericTautomerizator(queryMol, 2);
        
        Molecule tautomer = systemTautomerizator.getTautomer();

        // A GENERIC_TAUTOMER layer with forward and backward maps is added only when a stack is
        // given; otherwise only the tautomer is returned.
        if (queryStack != null) {
            queryStack.addLayer(MolStack.LayerName.GENERIC_TAUTOMER, systemTautomerizator.getTautomer(), systemTautomerizator.getFwdMap(), systemTautomerizator.getBwdMap());
        }
        return tautomer;
    }
}
