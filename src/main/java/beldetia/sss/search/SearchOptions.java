package beldetia.sss.search;

import beldetia.common.util.IntVector;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.options.ChemTermsFilterOption;
import beldetia.sss.search.options.HaltOnErrorOption;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.options.MarkushAromaticityHandlingOption;
import beldetia.sss.search.options.MarkushScreeningType;
import beldetia.sss.search.options.SetOfSmallestRingsOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Search options: the search type and the options of atom, bond, stereo, tautomer, Markush, polymer and mixture
 * matching. The codes are those of {@link beldetia.sss.SearchConstants}.
 * <p>
 * The options can be read and written as strings with {@link #getOption(String)} and {@link #setOption(String, String)};
 * {@link #toList()} lists the options that differ from the defaults as {@code name:value}. Tags (case-insensitive)
 * and values (case-insensitive; a multi-valued option also accepts its integer code):
 * <table border="1" summary="option tags">
 * <tr><th>tag</th><th>values</th><th>default</th></tr>
 * <tr><td>t (search type)</td><td>noscreen, noabas, s (2), similarity (3), f (4), d (5), u (6, superstructure), ff (7),
 *     mcs (8); also the names of {@code SEARCH_TYPE_NAMES}</td><td>the constructor argument</td></tr>
 * <tr><td>orderSensitiveSearch, keepQueryOrder</td><td>y, n</td><td>n</td></tr>
 * <tr><td>hitOrdering</td><td>none, undefRGroupFirst</td><td>none</td></tr>
 * <tr><td>timeoutLimit</td><td>milliseconds</td><td>2147483647</td></tr>
 * <tr><td>chargeMatching, isotopeMatching</td><td>default, exact, ignore</td><td>default</td></tr>
 * <tr><td>valenceMatching</td><td>y, n</td><td>y</td></tr>
 * <tr><td>implicitHMatching</td><td>default, enabled, disabled, ignore</td><td>default</td></tr>
 * <tr><td>vagueBond</td><td>0, 1, 2, 3, 4, 5 (half level)</td><td>1</td></tr>
 * <tr><td>exactBondMatching, exactQueryAtomMatching</td><td>y, n</td><td>n</td></tr>
 * <tr><td>undefinedRAtom</td><td>all, undefR, group, groupH, groupHEmpty</td><td>all</td></tr>
 * <tr><td>bridgingRAllowed</td><td>y, n</td><td>n</td></tr>
 * <tr><td>rLigandEqualityCheck</td><td>y, n</td><td>y</td></tr>
 * <tr><td>ssrType</td><td>s (SSSR), c (CSSR)</td><td>s</td></tr>
 * <tr><td>attachedDataMatch</td><td>ignore, general, exact</td><td>ignore</td></tr>
 * <tr><td>stereoSearchType</td><td>specific, ignore, exact, diastereomer, enantiomer</td><td>specific</td></tr>
 * <tr><td>stereoModel</td><td>local, comprehensive, global, default</td><td>default</td></tr>
 * <tr><td>ignoreTetrahedralStereo, ignoreDoubleBondStereo, ignoreAlleneStereo, ignoreAxialStereo,
 *     ignoreSynAntiStereo</td><td>y, n</td><td>n</td></tr>
 * <tr><td>doubleBondStereoMatchingMode</td><td>all, marked, none</td><td>all</td></tr>
 * <tr><td>tautomerSearch</td><td>off, on, default, onIgnoreStereo</td><td>default</td></tr>
 * <tr><td>markushAromHandling</td><td>kekule, ifpossible, all</td><td>ifpossible</td></tr>
 * <tr><td>homologyNarrowTranslation, homologyBroadTranslation</td><td>a (all), m (marked), n (none)</td><td>a</td></tr>
 * <tr><td>completeHG</td><td>y, n</td><td>n</td></tr>
 * <tr><td>markushScreening</td><td>fp, as</td><td>fp</td></tr>
 * <tr><td>mixSgroupMatching, polymerMatching, copolymerMatching, endgroupMatching, phaseShiftedMatching</td>
 *     <td>y, n</td><td>y</td></tr>
 * <tr><td>monomerTransform</td><td>y, n</td><td>n</td></tr>
 * <tr><td>haltOnError</td><td>d, y, n</td><td>d</td></tr>
 * <tr><td>chemTermsFilter, chemTermsFilterConfig</td><td>any string (empty: none)</td><td>empty</td></tr>
 * <tr><td>ignoreCTExceptions, verbose</td><td>y, n</td><td>n</td></tr>
 * </table>
 * Booleans also accept yes/no, true/false and 1/0.
 */
public class SearchOptions implements Cloneable {

    private static final String[] OPTION_NAMES = new String[]{
            "t",
            "orderSensitiveSearch",
            "keepQueryOrder",
            "hitOrdering",
            "timeoutLimit",
            "chargeMatching",
            "isotopeMatching",
            "valenceMatching",
            "implicitHMatching",
            "vagueBond",
            "exactBondMatching",
            "exactQueryAtomMatching",
            "undefinedRAtom",
            "bridgingRAllowed",
            "rLigandEqualityCheck",
            "ssrType",
            "attachedDataMatch",
            "stereoSearchType",
            "stereoModel",
            "ignoreTetrahedralStereo",
            "ignoreDoubleBondStereo",
            "ignoreAlleneStereo",
            "ignoreAxialStereo",
            "ignoreSynAntiStereo",
            "doubleBondStereoMatchingMode",
            "tautomerSearch",
            MarkushAromaticityHandlingOption.OPTION_NAME_STRING,
            "homologyNarrowTranslation",
            "homologyBroadTranslation",
            "completeHG",
            "markushScreening",
            "mixSgroupMatching",
            "polymerMatching",
            "copolymerMatching",
            "endgroupMatching",
            "phaseShiftedMatching",
            "monomerTransform",
            "haltOnError",
            "chemTermsFilter",
            "chemTermsFilterConfig",
            "ignoreCTExceptions",
            "verbose"};

    private static final String[] SEARCH_TYPE_CODES = {
            "noscreen", "noabas", "s", "similarity", "f", "d", "u", "ff", "mcs"};
    private static final String[] HIT_ORDERING_CODES = {"none", "undefRGroupFirst"};
    private static final String[] MATCHING_CODES = {"default", "exact", "ignore"};
    private static final String[] IMPLICIT_H_CODES = {"default", "enabled", "disabled", "ignore"};
    private static final String[] VAGUE_BOND_CODES = {"0", "1", "2", "3", "4", "5"};
    private static final String[] UNDEFINED_R_CODES = {"all", "undefR", "group", "groupH", "groupHEmpty"};
    private static final String[] ATTACHED_DATA_CODES = {"ignore", "general", "exact"};
    private static final String[] STEREO_SEARCH_CODES = {"specific", "ignore", "exact", "diastereomer", "enantiomer"};
    private static final String[] STEREO_MODEL_CODES = {"local", "comprehensive", "global", "default"};
    private static final String[] DOUBLE_BOND_MODE_CODES = {"all", "marked", "none"};
    private static final String[] TAUTOMER_CODES = {"off", "on", "default", "onIgnoreStereo"};

    /**
     * True if an option changed since the flag was last cleared. Setters that change a value and copies into
     * this object set it.
     */
    protected boolean dirty = false;

    /** Prints diagnostic messages of the search to the standard error if true. */
    public boolean verbose = false;

    /** Indices of the chiral atoms of an R-group query, set by the R-group search; null if not set. */
    public IntVector chiralAtomIndices = null;

    private int searchType;
    private boolean orderSensitiveSearch = false;
    private boolean keepQueryOrder = false;
    private int hitOrdering = SearchConstants.HIT_ORDERING_NONE;
    private int timeoutLimitMilliseconds = Integer.MAX_VALUE;

    private int chargeMatching = SearchConstants.CHARGE_MATCHING_DEFAULT;
    private int isotopeMatching = SearchConstants.ISOTOPE_MATCHING_DEFAULT;
    private boolean valenceMatching = true;
    private int implicitHMatching = SearchConstants.IMPLICIT_H_MATCHING_DEFAULT;
    private int vagueBondLevel = SearchConstants.VAGUE_BOND_DEFAULT;
    private boolean exactBondMatching = false;
    private boolean exactQueryAtomMatching = false;
    private int undefinedRAtom = SearchConstants.UNDEF_R_MATCHING_ALL;
    private boolean bridgingRAllowed = false;
    private boolean rLigandEqualityCheck = true;
    private SetOfSmallestRingsOption ssrType = SetOfSmallestRingsOption.SSSR;
    private int attachedDataMatch = SearchConstants.ATTACHED_DATA_MATCH_IGNORE;
    private ArrayList<MolComparator> userComparators = new ArrayList<MolComparator>();
    private ChemTermsFilterOption chemTermsFilterOption = ChemTermsFilterOption.NULL;

    private int stereoSearchType = SearchConstants.STEREO_SPECIFIC;
    private int stereoModel = SearchConstants.STEREO_MODEL_DEFAULT;
    private boolean ignoreTetrahedralStereo = false;
    private boolean ignoreDoubleBondStereo = false;
    private boolean ignoreAlleneStereo = false;
    private boolean ignoreAxialStereo = false;
    private boolean ignoreSynAntiStereo = false;
    private int doubleBondStereoMatchingMode = 0;

    private int tautomerSearch = SearchConstants.TAUTOMER_SEARCH_DEFAULT;

    private MarkushAromaticityHandlingOption markushAromHandling = MarkushAromaticityHandlingOption.MATCH_AMBIG_IF_POSSIBLE;
    private HomologyTranslationOption homologyNarrowTranslation = HomologyTranslationOption.ALL;
    private HomologyTranslationOption homologyBroadTranslation = HomologyTranslationOption.ALL;
    private boolean completeHG = false;
    private MarkushScreeningType markushScreeningType = MarkushScreeningType.FINGERPRINT;

    private boolean mixSgroupMatching = true;
    private boolean polymerMatching = true;
    private boolean copolymerMatching = true;
    private boolean endgroupMatching = true;
    private boolean phaseShiftedMatching = true;
    private boolean monomerTransform = false;

    private HaltOnErrorOption haltOnError = HaltOnErrorOption.DEFAULT;

    /**
     * Creates options with default values.
     *
     * @param searchType the search type (see {@link beldetia.sss.SearchConstants}, e.g. 2 for substructure search)
     */
    public SearchOptions(int searchType) {
        this.searchType = searchType;
    }

    // ------------------------------------------------------------------ copies

    /**
     * Returns a deep copy of these options.
     *
     * @return the copy
     * @throws CloneNotSupportedException never
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        SearchOptions result = (SearchOptions) super.clone();
        clonecopy(result);
        return result;
    }

    /**
     * Copies every option of this object, including the search type, into the given object.
     * The given object becomes dirty.
     *
     * @param searchOptions the object to overwrite
     */
    public void clonecopy(SearchOptions searchOptions) {
        searchOptions.searchType = searchType;
        copyOptions(searchOptions);
    }

    /**
     * Copies every option of this object except the search type into the given object.
     * The given object becomes dirty.
     *
     * @param anotherOptions the object to overwrite
     */
    public void clonecopyOptions(SearchOptions anotherOptions) {
        copyOptions(anotherOptions);
    }

    private void copyOptions(SearchOptions o) {
        o.verbose = verbose;
        o.chiralAtomIndices = chiralAtomIndices == null ? null : (IntVector) chiralAtomIndices.clone();
        o.orderSensitiveSearch = orderSensitiveSearch;
        o.keepQueryOrder = keepQueryOrder;
        o.hitOrdering = hitOrdering;
        o.timeoutLimitMilliseconds = timeoutLimitMilliseconds;
        o.chargeMatching = chargeMatching;
        o.isotopeMatching = isotopeMatching;
        o.valenceMatching = valenceMatching;
        o.implicitHMatching = implicitHMatching;
        o.vagueBondLevel = vagueBondLevel;
        o.exactBondMatching = exactBondMatching;
        o.exactQueryAtomMatching = exactQueryAtomMatching;
        o.undefinedRAtom = undefinedRAtom;
        o.bridgingRAllowed = bridgingRAllowed;
        o.rLigandEqualityCheck = rLigandEqualityCheck;
        o.ssrType = ssrType;
        o.attachedDataMatch = attachedDataMatch;
        o.userComparators = new ArrayList<MolComparator>(userComparators);
        o.chemTermsFilterOption = chemTermsFilterOption;
        o.stereoSearchType = stereoSearchType;
        o.stereoModel = stereoModel;
        o.ignoreTetrahedralStereo = ignoreTetrahedralStereo;
        o.ignoreDoubleBondStereo = ignoreDoubleBondStereo;
        o.ignoreAlleneStereo = ignoreAlleneStereo;
        o.ignoreAxialStereo = ignoreAxialStereo;
        o.ignoreSynAntiStereo = ignoreSynAntiStereo;
        o.doubleBondStereoMatchingMode = doubleBondStereoMatchingMode;
        o.tautomerSearch = tautomerSearch;
        o.markushAromHandling = markushAromHandling;
        o.homologyNarrowTranslation = homologyNarrowTranslation;
        o.homologyBroadTranslation = homologyBroadTranslation;
        o.completeHG = completeHG;
        o.markushScreeningType = markushScreeningType;
        o.mixSgroupMatching = mixSgroupMatching;
        o.polymerMatching = polymerMatching;
        o.copolymerMatching = copolymerMatching;
        o.endgroupMatching = endgroupMatching;
        o.phaseShiftedMatching = phaseShiftedMatching;
        o.monomerTransform = monomerTransform;
        o.haltOnError = haltOnError;
        o.dirty = true;
    }

    // ------------------------------------------------------------------ dirty flag and verbose

    /**
     * Returns whether an option changed since the flag was last cleared.
     *
     * @return the dirty flag
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Sets the dirty flag.
     *
     * @param dirty the new value
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * Returns the verbose flag.
     *
     * @return true if diagnostic messages are printed
     */
    public boolean isVerbose() {
        return verbose;
    }

    /**
     * Sets the verbose flag.
     *
     * @param verbose true to print diagnostic messages
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    // ------------------------------------------------------------------ search control

    /**
     * Returns the search type: 2 substructure, 4 full, 5 duplicate, 6 superstructure, 7 full fragment, 8 Markush MCS.
     *
     * @return the search type
     */
    public int getSearchType() {
        return searchType;
    }

    /**
     * Sets the search type.
     *
     * @param searchType the search type (see {@link #getSearchType()})
     */
    public void setSearchType(int searchType) {
        if (this.searchType != searchType) {
            this.searchType = searchType;
            dirty = true;
        }
    }

    /**
     * Returns whether hits that differ only in the order of the matched target atoms are all returned.
     *
     * @return true for order sensitive search
     */
    public boolean isOrderSensitiveSearch() {
        return orderSensitiveSearch;
    }

    /**
     * Sets order sensitive search.
     *
     * @param orderSensitiveSearch true to return every atom order of the same target atom set
     */
    public void setOrderSensitiveSearch(boolean orderSensitiveSearch) {
        if (this.orderSensitiveSearch != orderSensitiveSearch) {
            this.orderSensitiveSearch = orderSensitiveSearch;
            dirty = true;
        }
    }

    /**
     * Returns whether the query atoms are matched in their own order (the query is not rearranged).
     *
     * @return true if the query order is kept
     */
    public boolean isKeepQueryOrder() {
        return keepQueryOrder;
    }

    /**
     * Sets whether the query atoms are matched in their own order.
     *
     * @param keepQueryOrder true to keep the query order
     */
    public void setKeepQueryOrder(boolean keepQueryOrder) {
        if (this.keepQueryOrder != keepQueryOrder) {
            this.keepQueryOrder = keepQueryOrder;
            dirty = true;
        }
    }

    /**
     * Returns the hit ordering: 0 none, 1 hits of undefined R atom group matching first.
     *
     * @return the hit ordering
     */
    public int getHitOrdering() {
        return hitOrdering;
    }

    /**
     * Sets the hit ordering.
     *
     * @param hitOrdering 0 none, 1 hits of undefined R atom group matching first
     */
    public void setHitOrdering(int hitOrdering) {
        if (this.hitOrdering != hitOrdering) {
            this.hitOrdering = hitOrdering;
            dirty = true;
        }
    }

    /**
     * Returns the time limit of a search step in milliseconds (default {@code Integer.MAX_VALUE}).
     *
     * @return the time limit
     */
    public int getTimeoutLimitMilliseconds() {
        return timeoutLimitMilliseconds;
    }

    /**
     * Sets the time limit of a search step.
     *
     * @param timeoutLimitMilliseconds the time limit in milliseconds
     */
    public void setTimeoutLimitMilliseconds(int timeoutLimitMilliseconds) {
        if (this.timeoutLimitMilliseconds != timeoutLimitMilliseconds) {
            this.timeoutLimitMilliseconds = timeoutLimitMilliseconds;
            dirty = true;
        }
    }

    // ------------------------------------------------------------------ atom and bond matching

    /**
     * Returns the charge matching: 0 default, 1 exact, 2 ignore.
     *
     * @return the charge matching
     */
    public int getChargeMatching() {
        return chargeMatching;
    }

    /**
     * Sets the charge matching.
     *
     * @param chargeMatching 0 default, 1 exact, 2 ignore
     */
    public void setChargeMatching(int chargeMatching) {
        if (this.chargeMatching != chargeMatching) {
            this.chargeMatching = chargeMatching;
            dirty = true;
        }
    }

    /**
     * Returns the isotope matching: 0 default, 1 exact, 2 ignore.
     *
     * @return the isotope matching
     */
    public int getIsotopeMatching() {
        return isotopeMatching;
    }

    /**
     * Sets the isotope matching.
     *
     * @param isotopeMatching 0 default, 1 exact, 2 ignore
     */
    public void setIsotopeMatching(int isotopeMatching) {
        if (this.isotopeMatching != isotopeMatching) {
            this.isotopeMatching = isotopeMatching;
            dirty = true;
        }
    }

    /**
     * Returns whether valence query features are checked.
     *
     * @return true if valences are matched
     */
    public boolean isValenceMatching() {
        return valenceMatching;
    }

    /**
     * Sets whether valence query features are checked.
     *
     * @param valenceMatching true to match valences
     */
    public void setValenceMatching(boolean valenceMatching) {
        if (this.valenceMatching != valenceMatching) {
            this.valenceMatching = valenceMatching;
            dirty = true;
        }
    }

    /**
     * Returns the implicit hydrogen matching: 0 default, 1 enabled, 2 disabled, 3 ignore.
     *
     * @return the implicit hydrogen matching
     */
    public int getImplicitHMatching() {
        return implicitHMatching;
    }

    /**
     * Sets the implicit hydrogen matching.
     *
     * @param implicitHMatching 0 default, 1 enabled, 2 disabled, 3 ignore
     */
    public void setImplicitHMatching(int implicitHMatching) {
        if (this.implicitHMatching != implicitHMatching) {
            this.implicitHMatching = implicitHMatching;
            dirty = true;
        }
    }

    /**
     * Returns the vague bond level: 0 off, 1 (default), 2, 3, 4, or 5 for the half level.
     *
     * @return the vague bond level
     */
    public int getVagueBondLevel() {
        return vagueBondLevel;
    }

    /**
     * Sets the vague bond level.
     *
     * @param vagueBondLevel 0 off, 1, 2, 3, 4, or 5 for the half level
     */
    public void setVagueBondLevel(int vagueBondLevel) {
        if (this.vagueBondLevel != vagueBondLevel) {
            this.vagueBondLevel = vagueBondLevel;
            dirty = true;
        }
    }

    /**
     * Returns whether query bonds match only target bonds of the same type.
     *
     * @return true for exact bond matching
     */
    public boolean isExactBondMatching() {
        return exactBondMatching;
    }

    /**
     * Sets exact bond matching.
     *
     * @param exactBondMatching true for exact bond matching
     */
    public void setExactBondMatching(boolean exactBondMatching) {
        if (this.exactBondMatching != exactBondMatching) {
            this.exactBondMatching = exactBondMatching;
            dirty = true;
        }
    }

    /**
     * Returns whether query atoms (lists, any atoms, R atoms) match only the same query atoms in the target.
     *
     * @return true for exact query atom matching
     */
    public boolean isExactQueryAtomMatching() {
        return exactQueryAtomMatching;
    }

    /**
     * Sets exact query atom matching.
     *
     * @param exactQueryAtomMatching true for exact query atom matching
     */
    public void setExactQueryAtomMatching(boolean exactQueryAtomMatching) {
        if (this.exactQueryAtomMatching != exactQueryAtomMatching) {
            this.exactQueryAtomMatching = exactQueryAtomMatching;
            dirty = true;
        }
    }

    /**
     * Returns the undefined R atom matching: 0 any atom, 1 undefined R atom only, 2 a group,
     * 3 a group or hydrogen, 4 a group, hydrogen or nothing.
     *
     * @return the undefined R atom matching
     */
    public int getUndefinedRAtom() {
        return undefinedRAtom;
    }

    /**
     * Sets the undefined R atom matching.
     *
     * @param undefinedRAtom 0 any atom, 1 undefined R atom only, 2 a group, 3 a group or hydrogen,
     *        4 a group, hydrogen or nothing
     */
    public void setUndefinedRAtom(int undefinedRAtom) {
        if (this.undefinedRAtom != undefinedRAtom) {
            this.undefinedRAtom = undefinedRAtom;
            dirty = true;
        }
    }

    /**
     * Returns whether an undefined R atom matches a group (undefined R atom matching 2, 3 or 4).
     *
     * @return true for group matching
     */
    public boolean isUndefinedRAtomMatchingGroup() {
        return undefinedRAtom == SearchConstants.UNDEF_R_MATCHING_GROUP || undefinedRAtom == SearchConstants.UNDEF_R_MATCHING_GROUP_H
                || undefinedRAtom == SearchConstants.UNDEF_R_MATCHING_GROUP_H_EMPTY;
    }

    /**
     * Returns whether a group matched by an undefined R atom may bridge to other atoms of the hit.
     *
     * @return true if bridging groups are allowed
     */
    public boolean isBridgingRAllowed() {
        return bridgingRAllowed;
    }

    /**
     * Sets whether a group matched by an undefined R atom may bridge to other atoms of the hit.
     *
     * @param bridgingRAllowed true to allow bridging groups
     */
    public void setBridgingRAllowed(boolean bridgingRAllowed) {
        if (this.bridgingRAllowed != bridgingRAllowed) {
            this.bridgingRAllowed = bridgingRAllowed;
            dirty = true;
        }
    }

    /**
     * Returns whether R atoms with the same R-group number must match equal groups.
     *
     * @return true if the groups are checked for equality
     */
    public boolean getRLigandEqualityCheck() {
        return rLigandEqualityCheck;
    }

    /**
     * Sets whether R atoms with the same R-group number must match equal groups.
     *
     * @param rLigandEqualityCheck true to check the groups for equality
     */
    public void setRLigandEqualityCheck(boolean rLigandEqualityCheck) {
        if (this.rLigandEqualityCheck != rLigandEqualityCheck) {
            this.rLigandEqualityCheck = rLigandEqualityCheck;
            dirty = true;
        }
    }

    /**
     * Returns the ring set used for ring queries.
     *
     * @return the set of smallest rings option
     */
    public SetOfSmallestRingsOption getSSRType() {
        return ssrType;
    }

    /**
     * Sets the ring set used for ring queries.
     *
     * @param ssrType the set of smallest rings option
     */
    public void setSSRType(SetOfSmallestRingsOption ssrType) {
        if (this.ssrType != ssrType) {
            this.ssrType = ssrType;
            dirty = true;
        }
    }

    /**
     * Returns the matching of data S-groups attached to brackets: 0 ignore, 1 general, 2 exact.
     *
     * @return the attached data matching
     */
    public int getAttachedDataMatch() {
        return attachedDataMatch;
    }

    /**
     * Sets the matching of data S-groups attached to brackets.
     *
     * @param attachedDataMatch 0 ignore, 1 general, 2 exact
     */
    public void setAttachedDataMatch(int attachedDataMatch) {
        if (this.attachedDataMatch != attachedDataMatch) {
            this.attachedDataMatch = attachedDataMatch;
            dirty = true;
        }
    }

    /**
     * Adds a comparator the searcher consults in addition to its own ones.
     *
     * @param comparator the comparator
     */
    public void addUserComparator(MolComparator comparator) {
        userComparators.add(comparator);
        dirty = true;
    }

    /**
     * Returns the comparators added with {@link #addUserComparator(MolComparator)}, in their order.
     *
     * @return the user comparators (the list of this object)
     */
    public List<MolComparator> getUserComparators() {
        return userComparators;
    }

    /**
     * Returns the Chem Terms filter option ({@link ChemTermsFilterOption#NULL} if none).
     *
     * @return the filter option
     */
    public ChemTermsFilterOption getChemTermsFilterOption() {
        return chemTermsFilterOption;
    }

    /**
     * Sets the Chem Terms filter option.
     *
     * @param chemTermsFilterOption the filter option ({@link ChemTermsFilterOption#NULL} for none)
     */
    public void setChemTermsFilterOption(ChemTermsFilterOption chemTermsFilterOption) {
        if (!this.chemTermsFilterOption.equals(chemTermsFilterOption)) {
            this.chemTermsFilterOption = chemTermsFilterOption;
            dirty = true;
        }
    }

    // ------------------------------------------------------------------ stereo

    /**
     * Returns the stereo search type: 0 specific, 1 ignore, 2 exact, 3 diastereomer, 4 enantiomer.
     *
     * @return the stereo search type
     */
    public int getStereoSearchType() {
        return stereoSearchType;
    }

    /**
     * Sets the stereo search type.
     *
     * @param stereoSearchType 0 specific, 1 ignore, 2 exact, 3 diastereomer, 4 enantiomer
     */
    public void setStereoSearchType(int stereoSearchType) {
        if (this.stereoSearchType != stereoSearchType) {
            this.stereoSearchType = stereoSearchType;
            dirty = true;
        }
    }

    /**
     * Returns the stereo model: 0 local, 1 comprehensive, 2 global, 3 default (resolved by the searcher).
     *
     * @return the stereo model
     */
    public int getStereoModel() {
        return stereoModel;
    }

    /**
     * Sets the stereo model.
     *
     * @param stereoModel 0 local, 1 comprehensive, 2 global, 3 default
     */
    public void setStereoModel(int stereoModel) {
        if (this.stereoModel != stereoModel) {
            this.stereoModel = stereoModel;
            dirty = true;
        }
    }

    /**
     * Returns whether tetrahedral stereo is ignored.
     *
     * @return true if ignored
     */
    public boolean isIgnoreTetrahedralStereo() {
        return ignoreTetrahedralStereo;
    }

    /**
     * Sets whether tetrahedral stereo is ignored.
     *
     * @param ignoreTetrahedralStereo true to ignore it
     */
    public void setIgnoreTetrahedralStereo(boolean ignoreTetrahedralStereo) {
        if (this.ignoreTetrahedralStereo != ignoreTetrahedralStereo) {
            this.ignoreTetrahedralStereo = ignoreTetrahedralStereo;
            dirty = true;
        }
    }

    /**
     * Returns whether double bond (cis/trans) stereo is ignored.
     *
     * @return true if ignored
     */
    public boolean isIgnoreDoubleBondStereo() {
        return ignoreDoubleBondStereo;
    }

    /**
     * Sets whether double bond (cis/trans) stereo is ignored.
     *
     * @param ignoreDoubleBondStereo true to ignore it
     */
    public void setIgnoreDoubleBondStereo(boolean ignoreDoubleBondStereo) {
        if (this.ignoreDoubleBondStereo != ignoreDoubleBondStereo) {
            this.ignoreDoubleBondStereo = ignoreDoubleBondStereo;
            dirty = true;
        }
    }

    /**
     * Returns whether allene stereo is ignored.
     *
     * @return true if ignored
     */
    public boolean isIgnoreAlleneStereo() {
        return ignoreAlleneStereo;
    }

    /**
     * Sets whether allene stereo is ignored.
     *
     * @param ignoreAlleneStereo true to ignore it
     */
    public void setIgnoreAlleneStereo(boolean ignoreAlleneStereo) {
        if (this.ignoreAlleneStereo != ignoreAlleneStereo) {
            this.ignoreAlleneStereo = ignoreAlleneStereo;
            dirty = true;
        }
    }

    /**
     * Returns whether axial stereo is ignored.
     *
     * @return true if ignored
     */
    public boolean isIgnoreAxialStereo() {
        return ignoreAxialStereo;
    }

    /**
     * Sets whether axial stereo is ignored.
     *
     * @param ignoreAxialStereo true to ignore it
     */
    public void setIgnoreAxialStereo(boolean ignoreAxialStereo) {
        if (this.ignoreAxialStereo != ignoreAxialStereo) {
            this.ignoreAxialStereo = ignoreAxialStereo;
            dirty = true;
        }
    }

    /**
     * Returns whether syn/anti stereo is ignored.
     *
     * @return true if ignored
     */
    public boolean isIgnoreSynAntiStereo() {
        return ignoreSynAntiStereo;
    }

    /**
     * Sets whether syn/anti stereo is ignored.
     *
     * @param ignoreSynAntiStereo true to ignore it
     */
    public void setIgnoreSynAntiStereo(boolean ignoreSynAntiStereo) {
        if (this.ignoreSynAntiStereo != ignoreSynAntiStereo) {
            this.ignoreSynAntiStereo = ignoreSynAntiStereo;
            dirty = true;
        }
    }

    /**
     * Returns which double bonds are checked for cis/trans stereo: 0 all, 1 only the marked ones, 2 none.
     *
     * @return the double bond stereo matching mode
     */
    public int getDoubleBondStereoMatchingMode() {
        return doubleBondStereoMatchingMode;
    }

    /**
     * Sets which double bonds are checked for cis/trans stereo.
     *
     * @param doubleBondStereoMatchingMode 0 all, 1 only the marked ones, 2 none
     */
    public void setDoubleBondStereoMatchingMode(int doubleBondStereoMatchingMode) {
        if (this.doubleBondStereoMatchingMode != doubleBondStereoMatchingMode) {
            this.doubleBondStereoMatchingMode = doubleBondStereoMatchingMode;
            dirty = true;
        }
    }

    // ------------------------------------------------------------------ tautomers

    /**
     * Returns the tautomer search: 0 off, 1 on, 2 default, 3 on, ignoring tautomer stereo.
     *
     * @return the tautomer search
     */
    public int getTautomerSearch() {
        return tautomerSearch;
    }

    /**
     * Sets the tautomer search.
     *
     * @param tautomerSearch 0 off, 1 on, 2 default, 3 on, ignoring tautomer stereo
     */
    public void setTautomerSearch(int tautomerSearch) {
        if (this.tautomerSearch != tautomerSearch) {
            this.tautomerSearch = tautomerSearch;
            dirty = true;
        }
    }

    // ------------------------------------------------------------------ Markush and homology

    /**
     * Returns the aromaticity handling of Markush targets.
     *
     * @return the handling option
     */
    public MarkushAromaticityHandlingOption getMarkushAromHandling() {
        return markushAromHandling;
    }

    /**
     * Sets the aromaticity handling of Markush targets.
     *
     * @param markushAromHandling the handling option
     */
    public void setMarkushAromHandling(MarkushAromaticityHandlingOption markushAromHandling) {
        if (this.markushAromHandling != markushAromHandling) {
            this.markushAromHandling = markushAromHandling;
            dirty = true;
        }
    }

    /**
     * Returns the translation of the homology groups of the query.
     *
     * @return the translation option
     */
    public HomologyTranslationOption getHomologyNarrowTranslation() {
        return homologyNarrowTranslation;
    }

    /**
     * Sets the translation of the homology groups of the query.
     *
     * @param homologyNarrowTranslation the translation option
     */
    public void setHomologyNarrowTranslation(HomologyTranslationOption homologyNarrowTranslation) {
        if (this.homologyNarrowTranslation != homologyNarrowTranslation) {
            this.homologyNarrowTranslation = homologyNarrowTranslation;
            dirty = true;
        }
    }

    /**
     * Returns the translation of the homology groups of the target.
     *
     * @return the translation option
     */
    public HomologyTranslationOption getHomologyBroadTranslation() {
        return homologyBroadTranslation;
    }

    /**
     * Sets the translation of the homology groups of the target.
     *
     * @param homologyBroadTranslation the translation option
     */
    public void setHomologyBroadTranslation(HomologyTranslationOption homologyBroadTranslation) {
        if (this.homologyBroadTranslation != homologyBroadTranslation) {
            this.homologyBroadTranslation = homologyBroadTranslation;
            dirty = true;
        }
    }

    /**
     * Returns whether a homology group must be matched completely, with its own properties.
     *
     * @return true for complete homology group matching
     */
    public boolean getCompleteHG() {
        return completeHG;
    }

    /**
     * Sets whether a homology group must be matched completely, with its own properties.
     *
     * @param completeHG true for complete homology group matching
     */
    public void setCompleteHG(boolean completeHG) {
        if (this.completeHG != completeHG) {
            this.completeHG = completeHG;
            dirty = true;
        }
    }

    /**
     * Sets the screening of Markush targets.
     *
     * @param markushScreeningType the screening type
     */
    public void setMarkushScreeningType(MarkushScreeningType markushScreeningType) {
        if (this.markushScreeningType != markushScreeningType) {
            this.markushScreeningType = markushScreeningType;
            dirty = true;
        }
    }

    // ------------------------------------------------------------------ polymers and mixtures

    /**
     * Returns whether mixture (component) S-groups of the query are matched.
     *
     * @return true if they are matched
     */
    public boolean isMixSgroupMatching() {
        return mixSgroupMatching;
    }

    /**
     * Sets whether mixture (component) S-groups of the query are matched.
     *
     * @param mixSgroupMatching true to match them
     */
    public void setMixSgroupMatching(boolean mixSgroupMatching) {
        if (this.mixSgroupMatching != mixSgroupMatching) {
            this.mixSgroupMatching = mixSgroupMatching;
            dirty = true;
        }
    }

    /**
     * Returns whether polymer S-groups of the query are matched.
     *
     * @return true if they are matched
     */
    public boolean isPolymerMatching() {
        return polymerMatching;
    }

    /**
     * Sets whether polymer S-groups of the query are matched.
     *
     * @param polymerMatching true to match them
     */
    public void setPolymerMatching(boolean polymerMatching) {
        if (this.polymerMatching != polymerMatching) {
            this.polymerMatching = polymerMatching;
            dirty = true;
        }
    }

    /**
     * Returns whether a copolymer target must be matched by a copolymer query.
     *
     * @return true if copolymers are checked
     */
    public boolean isCopolymerMatching() {
        return copolymerMatching;
    }

    /**
     * Sets whether a copolymer target must be matched by a copolymer query.
     *
     * @param copolymerMatching true to check copolymers
     */
    public void setCopolymerMatching(boolean copolymerMatching) {
        if (this.copolymerMatching != copolymerMatching) {
            this.copolymerMatching = copolymerMatching;
            dirty = true;
        }
    }

    /**
     * Returns whether the end groups of polymers are matched.
     *
     * @return true if end groups are matched
     */
    public boolean isEndgroupMatching() {
        return endgroupMatching;
    }

    /**
     * Sets whether the end groups of polymers are matched.
     *
     * @param endgroupMatching true to match end groups
     */
    public void setEndgroupMatching(boolean endgroupMatching) {
        if (this.endgroupMatching != endgroupMatching) {
            this.endgroupMatching = endgroupMatching;
            dirty = true;
        }
    }

    /**
     * Returns whether a repeating unit may match a phase shifted repeating unit.
     *
     * @return true if phase shifted matching is allowed
     */
    public boolean isPhaseShiftedMatching() {
        return phaseShiftedMatching;
    }

    /**
     * Sets whether a repeating unit may match a phase shifted repeating unit.
     *
     * @param phaseShiftedMatching true to allow phase shifted matching
     */
    public void setPhaseShiftedMatching(boolean phaseShiftedMatching) {
        if (this.phaseShiftedMatching != phaseShiftedMatching) {
            this.phaseShiftedMatching = phaseShiftedMatching;
            dirty = true;
        }
    }

    /**
     * Returns whether the monomers of the target are transformed into their polymer representation.
     *
     * @return true if monomers are transformed
     */
    public boolean areMonomersTransformed() {
        return monomerTransform;
    }

    /**
     * Sets whether the monomers of the target are transformed into their polymer representation.
     *
     * @param monomerTransform true to transform monomers
     */
    public void setMonomerTransform(boolean monomerTransform) {
        if (this.monomerTransform != monomerTransform) {
            this.monomerTransform = monomerTransform;
            dirty = true;
        }
    }

    // ------------------------------------------------------------------ errors

    /**
     * Sets whether a search halts on an erroneous structure.
     *
     * @param haltOnError the halt on error option
     */
    public void setHaltOnError(HaltOnErrorOption haltOnError) {
        if (this.haltOnError != haltOnError) {
            this.haltOnError = haltOnError;
            dirty = true;
        }
    }

    // ------------------------------------------------------------------ option strings

    /**
     * Sets an option from its string form (see the class documentation for the tags and values).
     *
     * @param tag the option name
     * @param value the option value
     * @throws IllegalArgumentException for an unknown tag or an illegal value
     */
    public void setOption(String tag, String value) {
        if ("t".equalsIgnoreCase(tag)) {
            setSearchType(parseSearchType(tag, value));
        } else if ("orderSensitiveSearch".equalsIgnoreCase(tag)) {
            setOrderSensitiveSearch(getBoolean(value));
        } else if ("keepQueryOrder".equalsIgnoreCase(tag)) {
            setKeepQueryOrder(getBoolean(value));
        } else if ("hitOrdering".equalsIgnoreCase(tag)) {
            setHitOrdering(parseCode(tag, value, HIT_ORDERING_CODES));
        } else if ("timeoutLimit".equalsIgnoreCase(tag)) {
            setTimeoutLimitMilliseconds(parseInt(tag, value));
        } else if ("chargeMatching".equalsIgnoreCase(tag)) {
            setChargeMatching(parseCode(tag, value, MATCHING_CODES));
        } else if ("isotopeMatching".equalsIgnoreCase(tag)) {
            setIsotopeMatching(parseCode(tag, value, MATCHING_CODES));
        } else if ("valenceMatching".equalsIgnoreCase(tag)) {
            setValenceMatching(getBoolean(value));
        } else if ("implicitHMatching".equalsIgnoreCase(tag)) {
            setImplicitHMatching(parseCode(tag, value, IMPLICIT_H_CODES));
        } else if ("vagueBond".equalsIgnoreCase(tag)) {
            setVagueBondLevel(parseCode(tag, value, VAGUE_BOND_CODES));
        } else if ("exactBondMatching".equalsIgnoreCase(tag)) {
            setExactBondMatching(getBoolean(value));
        } else if ("exactQueryAtomMatching".equalsIgnoreCase(tag)) {
            setExactQueryAtomMatching(getBoolean(value));
        } else if ("undefinedRAtom".equalsIgnoreCase(tag)) {
            setUndefinedRAtom(parseCode(tag, value, UNDEFINED_R_CODES));
        } else if ("bridgingRAllowed".equalsIgnoreCase(tag)) {
            setBridgingRAllowed(getBoolean(value));
        } else if ("rLigandEqualityCheck".equalsIgnoreCase(tag)) {
            setRLigandEqualityCheck(getBoolean(value));
        } else if ("ssrType".equalsIgnoreCase(tag)) {
            setSSRType(checkFound(tag, value, SetOfSmallestRingsOption.fromString(value)));
        } else if ("attachedDataMatch".equalsIgnoreCase(tag)) {
            setAttachedDataMatch(parseCode(tag, value, ATTACHED_DATA_CODES));
        } else if ("stereoSearchType".equalsIgnoreCase(tag)) {
            setStereoSearchType(parseCode(tag, value, STEREO_SEARCH_CODES));
        } else if ("stereoModel".equalsIgnoreCase(tag)) {
            setStereoModel(parseCode(tag, value, STEREO_MODEL_CODES));
        } else if ("ignoreTetrahedralStereo".equalsIgnoreCase(tag)) {
            setIgnoreTetrahedralStereo(getBoolean(value));
        } else if ("ignoreDoubleBondStereo".equalsIgnoreCase(tag)) {
            setIgnoreDoubleBondStereo(getBoolean(value));
        } else if ("ignoreAlleneStereo".equalsIgnoreCase(tag)) {
            setIgnoreAlleneStereo(getBoolean(value));
        } else if ("ignoreAxialStereo".equalsIgnoreCase(tag)) {
            setIgnoreAxialStereo(getBoolean(value));
        } else if ("ignoreSynAntiStereo".equalsIgnoreCase(tag)) {
            setIgnoreSynAntiStereo(getBoolean(value));
        } else if ("doubleBondStereoMatchingMode".equalsIgnoreCase(tag)) {
            setDoubleBondStereoMatchingMode(parseCode(tag, value, DOUBLE_BOND_MODE_CODES));
        } else if ("tautomerSearch".equalsIgnoreCase(tag)) {
            setTautomerSearch(parseCode(tag, value, TAUTOMER_CODES));
        } else if (MarkushAromaticityHandlingOption.OPTION_NAME_STRING.equalsIgnoreCase(tag)) {
            setMarkushAromHandling(MarkushAromaticityHandlingOption.fromOptionString(value));
        } else if ("homologyNarrowTranslation".equalsIgnoreCase(tag)) {
            setHomologyNarrowTranslation(checkFound(tag, value, HomologyTranslationOption.fromString(value)));
        } else if ("homologyBroadTranslation".equalsIgnoreCase(tag)) {
            setHomologyBroadTranslation(checkFound(tag, value, HomologyTranslationOption.fromString(value)));
        } else if ("completeHG".equalsIgnoreCase(tag)) {
            setCompleteHG(getBoolean(value));
        } else if ("markushScreening".equalsIgnoreCase(tag)) {
            setMarkushScreeningType(MarkushScreeningType.fromString(value));
        } else if ("mixSgroupMatching".equalsIgnoreCase(tag)) {
            setMixSgroupMatching(getBoolean(value));
        } else if ("polymerMatching".equalsIgnoreCase(tag)) {
            setPolymerMatching(getBoolean(value));
        } else if ("copolymerMatching".equalsIgnoreCase(tag)) {
            setCopolymerMatching(getBoolean(value));
        } else if ("endgroupMatching".equalsIgnoreCase(tag)) {
            setEndgroupMatching(getBoolean(value));
        } else if ("phaseShiftedMatching".equalsIgnoreCase(tag)) {
            setPhaseShiftedMatching(getBoolean(value));
        } else if ("monomerTransform".equalsIgnoreCase(tag)) {
            setMonomerTransform(getBoolean(value));
        } else if ("haltOnError".equalsIgnoreCase(tag)) {
            setHaltOnError(checkFound(tag, value, HaltOnErrorOption.fromString(value)));
        } else if ("chemTermsFilter".equalsIgnoreCase(tag)) {
            setChemTermsFilterOption(ChemTermsFilterOption.copyOf(chemTermsFilterOption)
                    .chemTermsFilter(emptyToNull(value)).build());
        } else if ("chemTermsFilterConfig".equalsIgnoreCase(tag)) {
            setChemTermsFilterOption(ChemTermsFilterOption.copyOf(chemTermsFilterOption)
                    .chemTermsFilterConfig(emptyToNull(value)).build());
        } else if ("ignoreCTExceptions".equalsIgnoreCase(tag)) {
            setChemTermsFilterOption(ChemTermsFilterOption.copyOf(chemTermsFilterOption)
                    .ignoreCTExceptions(getBoolean(value)).build());
        } else if ("verbose".equalsIgnoreCase(tag)) {
            setVerbose(getBoolean(value));
        } else {
            throw new IllegalArgumentException("Unknown search option: " + tag);
        }
    }

    /**
     * Returns the string form of an option (see the class documentation for the tags and values).
     *
     * @param tag the option name
     * @return the option value
     * @throws IllegalArgumentException for an unknown tag
     */
    public String getOption(String tag) {
        if ("t".equalsIgnoreCase(tag)) {
            return code(tag, searchType, SEARCH_TYPE_CODES);
        } else if ("orderSensitiveSearch".equalsIgnoreCase(tag)) {
            return returnOptionString(orderSensitiveSearch);
        } else if ("keepQueryOrder".equalsIgnoreCase(tag)) {
            return returnOptionString(keepQueryOrder);
        } else if ("hitOrdering".equalsIgnoreCase(tag)) {
            return code(tag, hitOrdering, HIT_ORDERING_CODES);
        } else if ("timeoutLimit".equalsIgnoreCase(tag)) {
            return String.valueOf(timeoutLimitMilliseconds);
        } else if ("chargeMatching".equalsIgnoreCase(tag)) {
            return code(tag, chargeMatching, MATCHING_CODES);
        } else if ("isotopeMatching".equalsIgnoreCase(tag)) {
            return code(tag, isotopeMatching, MATCHING_CODES);
        } else if ("valenceMatching".equalsIgnoreCase(tag)) {
            return returnOptionString(valenceMatching);
        } else if ("implicitHMatching".equalsIgnoreCase(tag)) {
            return code(tag, implicitHMatching, IMPLICIT_H_CODES);
        } else if ("vagueBond".equalsIgnoreCase(tag)) {
            return code(tag, vagueBondLevel, VAGUE_BOND_CODES);
        } else if ("exactBondMatching".equalsIgnoreCase(tag)) {
            return returnOptionString(exactBondMatching);
        } else if ("exactQueryAtomMatching".equalsIgnoreCase(tag)) {
            return returnOptionString(exactQueryAtomMatching);
        } else if ("undefinedRAtom".equalsIgnoreCase(tag)) {
            return code(tag, undefinedRAtom, UNDEFINED_R_CODES);
        } else if ("bridgingRAllowed".equalsIgnoreCase(tag)) {
            return returnOptionString(bridgingRAllowed);
        } else if ("rLigandEqualityCheck".equalsIgnoreCase(tag)) {
            return returnOptionString(rLigandEqualityCheck);
        } else if ("ssrType".equalsIgnoreCase(tag)) {
            return ssrType.toString();
        } else if ("attachedDataMatch".equalsIgnoreCase(tag)) {
            return code(tag, attachedDataMatch, ATTACHED_DATA_CODES);
        } else if ("stereoSearchType".equalsIgnoreCase(tag)) {
            return code(tag, stereoSearchType, STEREO_SEARCH_CODES);
        } else if ("stereoModel".equalsIgnoreCase(tag)) {
            return code(tag, stereoModel, STEREO_MODEL_CODES);
        } else if ("ignoreTetrahedralStereo".equalsIgnoreCase(tag)) {
            return returnOptionString(ignoreTetrahedralStereo);
        } else if ("ignoreDoubleBondStereo".equalsIgnoreCase(tag)) {
            return returnOptionString(ignoreDoubleBondStereo);
        } else if ("ignoreAlleneStereo".equalsIgnoreCase(tag)) {
            return returnOptionString(ignoreAlleneStereo);
        } else if ("ignoreAxialStereo".equalsIgnoreCase(tag)) {
            return returnOptionString(ignoreAxialStereo);
        } else if ("ignoreSynAntiStereo".equalsIgnoreCase(tag)) {
            return returnOptionString(ignoreSynAntiStereo);
        } else if ("doubleBondStereoMatchingMode".equalsIgnoreCase(tag)) {
            return code(tag, doubleBondStereoMatchingMode, DOUBLE_BOND_MODE_CODES);
        } else if ("tautomerSearch".equalsIgnoreCase(tag)) {
            return code(tag, tautomerSearch, TAUTOMER_CODES);
        } else if (MarkushAromaticityHandlingOption.OPTION_NAME_STRING.equalsIgnoreCase(tag)) {
            return markushAromHandling.toString();
        } else if ("homologyNarrowTranslation".equalsIgnoreCase(tag)) {
            return homologyNarrowTranslation.toString();
        } else if ("homologyBroadTranslation".equalsIgnoreCase(tag)) {
            return homologyBroadTranslation.toString();
        } else if ("completeHG".equalsIgnoreCase(tag)) {
            return returnOptionString(completeHG);
        } else if ("markushScreening".equalsIgnoreCase(tag)) {
            return markushScreeningType.toString();
        } else if ("mixSgroupMatching".equalsIgnoreCase(tag)) {
            return returnOptionString(mixSgroupMatching);
        } else if ("polymerMatching".equalsIgnoreCase(tag)) {
            return returnOptionString(polymerMatching);
        } else if ("copolymerMatching".equalsIgnoreCase(tag)) {
            return returnOptionString(copolymerMatching);
        } else if ("endgroupMatching".equalsIgnoreCase(tag)) {
            return returnOptionString(endgroupMatching);
        } else if ("phaseShiftedMatching".equalsIgnoreCase(tag)) {
            return returnOptionString(phaseShiftedMatching);
        } else if ("monomerTransform".equalsIgnoreCase(tag)) {
            return returnOptionString(monomerTransform);
        } else if ("haltOnError".equalsIgnoreCase(tag)) {
            return haltOnError.toString();
        } else if ("chemTermsFilter".equalsIgnoreCase(tag)) {
            return nullToEmpty(chemTermsFilterOption.getChemTermsFilter());
        } else if ("chemTermsFilterConfig".equalsIgnoreCase(tag)) {
            return nullToEmpty(chemTermsFilterOption.getChemTermsFilterConfig());
        } else if ("ignoreCTExceptions".equalsIgnoreCase(tag)) {
            return returnOptionString(chemTermsFilterOption.isIgnoreCTExceptions());
        } else if ("verbose".equalsIgnoreCase(tag)) {
            return returnOptionString(verbose);
        } else {
            throw new IllegalArgumentException("Unknown search option: " + tag);
        }
    }

    /**
     * Returns the options that differ from the defaults of substructure search, as {@code name:value} strings;
     * the search type ("t") comes first.
     *
     * @return the list of non-default options
     */
    public ArrayList<String> toList() {
        ArrayList<String> list = new ArrayList<String>();
        SearchOptions theDefault = new SearchOptions(SearchConstants.SUBSTRUCTURE);
        String typeOpt = getOption("t");
        if (!typeOpt.equalsIgnoreCase(theDefault.getOption("t"))) {
            list.add("t:" + typeOpt);
            theDefault.setOption("t", typeOpt);
        }
        addNonDefaultOptions(list, theDefault);
        return list;
    }

    /**
     * Appends {@code name:value} for every option of {@link #getOptionNames()} whose value differs from its value
     * in the given defaults.
     *
     * @param list the list to extend
     * @param defaults the default options (of the same class as this object)
     */
    protected void addNonDefaultOptions(List<String> list, SearchOptions defaults) {
        for (String name : getOptionNames()) {
            String value = getOption(name);
            if (!value.equals(defaults.getOption(name))) {
                list.add(name + ":" + value);
            }
        }
    }

    /**
     * Returns the names of the options known by {@link #getOption(String)} and {@link #setOption(String, String)}.
     *
     * @return the option names
     */
    protected String[] getOptionNames() {
        return Arrays.copyOf(OPTION_NAMES, OPTION_NAMES.length);
    }

    /**
     * Parses a boolean option value: y, yes, true, 1 or n, no, false, 0 (case-insensitive).
     *
     * @param value the value
     * @return the boolean
     * @throws IllegalArgumentException for another value
     */
    protected boolean getBoolean(String value) {
        if ("y".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value)
                || "1".equals(value)) {
            return true;
        }
        if ("n".equalsIgnoreCase(value) || "no".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)
                || "0".equals(value)) {
            return false;
        }
        throw new IllegalArgumentException("Illegal boolean option value: " + value);
    }

    /**
     * Returns the string form of a boolean option.
     *
     * @param value the boolean
     * @return "y" or "n"
     */
    protected String returnOptionString(boolean value) {
        return value ? "y" : "n";
    }

    private static int parseSearchType(String tag, String value) {
        for (int i = 0; i < SearchConstants.SEARCH_TYPE_NAMES.length; i++) {
            if (SearchConstants.SEARCH_TYPE_NAMES[i].equalsIgnoreCase(value)) {
                return i;
            }
        }
        return parseCode(tag, value, SEARCH_TYPE_CODES);
    }

    private static int parseCode(String tag, String value, String[] codes) {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equalsIgnoreCase(value)) {
                return i;
            }
        }
        int code = parseInt(tag, value);
        if (code < 0 || code >= codes.length) {
            throw new IllegalArgumentException("Illegal value for option " + tag + ": " + value);
        }
        return code;
    }

    private static int parseInt(String tag, String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Illegal value for option " + tag + ": " + value, e);
        }
    }

    private static String code(String tag, int value, String[] codes) {
        if (value < 0 || value >= codes.length) {
            throw new IllegalArgumentException("Illegal value for option " + tag + ": " + value);
        }
        return codes[value];
    }

    private static <T> T checkFound(String tag, String value, T option) {
        if (option == null) {
            throw new IllegalArgumentException("Illegal value for option " + tag + ": " + value);
        }
        return option;
    }

    private static String emptyToNull(String s) {
        return s == null || s.length() == 0 ? null : s;
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
