package beldetia.sss.search;

import beldetia.common.util.IntVector;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.options.MarkushAromaticityHandlingOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Contains molecule search options like super/substructure, simple/complex stereo search, comprehensive exact tautomer search.
 *
 */
public class MolSearchOptions extends SearchOptions implements SearchConstants, Cloneable {

    /**
     * Tags appended after the superclass tags in getOptionNames. Each one is handled by both
     * setOption and getOption.
     */
    private static final String[] OPTION_NAMES = new String[]{
            "queryAbsoluteStereo",
            "targetAbsoluteStereo",
            "markush",
            "hitIndexType",
            "distinctFirstAtomMatching",
            "switchOffAllProtectsForTDF"};

    /**
     * Cloned by copyOwnFields when non-null, so copies never share this vector.
     */
    IntVector hitIndexes = null;
    
    /**
     * If true (default value) R atoms will match in the hit atom, otherwise they will be read as hydrogen
     */               
    private boolean hitIncludesRNodes = true;

    /**
     * Supported only for molecule search<br>
     * true if it is important query has '@' or '@@' inside, otherwise not -- default "true"
     */
    private boolean queryAbsoluteStereo = true;
    /**
     * Supported only for molecule search<br>
     * true if it is important target has '@' or '@@' inside, otherwise not -- default "true"
     */
    private boolean targetAbsoluteStereo = true;
    /**
     * Sets the hit index type to be either the matching (<CODE>0</CODE>) or the inclusion (<CODE>1</CODE>) index.
     */
    private int hitIndexType = 0;
    /** Default "markush" value:   0 (false):    off */
    private boolean markushEnabled = false;

    /**
     * Check if the first atoms are always the same when iterating through matches (first atom is
     * <tt>ligand.apv[0]</tt>).
     * @see MatchIteratorGenerator
     */
    private boolean distinctFirstAtomMatching = false;

    /**
     * @deprecated temporary option for slowing down all-protect search calculation
     */
    private boolean switchOffAllProtectsForTDF = false;

    /**
     *
     * @deprecated Kept for backwards compatibility. Use one of the pre-defined templates from {@link BaseMolSearchOptionsTemplate} instead.
     */
    @Deprecated
    public MolSearchOptions() {
        super(SUBSTRUCTURE);
    }

    /**
     *
     * @param searchType the search type (see {@link SearchConstants}, e.g. {@link #SUBSTRUCTURE})
     */
    public MolSearchOptions(int searchType) {
        super(searchType);
    }

    /**
     * It is true only if query has absolute stereo descriptor.
     * @return It is true only if query has absolute stereo descriptor.
     */
    public boolean isQueryAbsoluteStereo() {
        return queryAbsoluteStereo;
    }

    /**
     *
     * @param queryAbsoluteStereo It should be true only if query is important.
     */
    public void setQueryAbsoluteStereo(boolean queryAbsoluteStereo) {
        // The dirty flag is raised only when the value actually changes. Setting the same value
        // leaves it untouched.
        if (this.queryAbsoluteStereo != queryAbsoluteStereo) {
            this.queryAbsoluteStereo = queryAbsoluteStereo;
            dirty = true;
        }
    }

    /**
     *
     * @return It is true only if target has absolute stereo descriptor.
     */
    public boolean isTargetAbsoluteStereo() {
        return targetAbsoluteStereo;
    }

    /**
     *
     * @param targetAbsoluteStereo It should be true only if target is important.
     */
    public void setTargetAbsoluteStereo(boolean targetAbsoluteStereo) {
        if (this.targetAbsoluteStereo != targetAbsoluteStereo) {
            this.targetAbsoluteStereo = targetAbsoluteStereo;
            dirty = true;
        }
    }

    /**
     * @return If true (default value) R atoms will match in the hit atom, otherwise they will be read as hydrogen
     */
    public boolean isHitIncludesRNodes() {
        return hitIncludesRNodes;
    }

    /**
    * @param hitIncludesRNodes If set to true (default value) R atoms will match in the hit atom, 
    * otherwise they will be read as hydrogen
    */ 
    public void setHitIncludesRNodes(boolean hitIncludesRNodes) {
        if (this.hitIncludesRNodes != hitIncludesRNodes) {
            this.hitIncludesRNodes = hitIncludesRNodes;
            dirty = true;
        }
    }

    /**
     * Returns the type of hit atom and bond indices the search should calculate.
     * @return the matching (<CODE>0</CODE>) or inluded (<CODE>1</CODE>) index
     */
    public int getHitIndexType() {
        return hitIndexType;
    }

    /**
     * Sets the type of hit atom and bond indices the search should calculate.
     * @param hitIndexType the matching (<CODE>0</CODE>) or inluded (<CODE>1</CODE>) index
     */
    public void setHitIndexType(int hitIndexType) {
        // No range check is done here. Any value other than 0 or 1 makes getOption("hitIndexType")
        // throw.
        if (this.hitIndexType != hitIndexType) {
            this.hitIndexType = hitIndexType;
            setDirty(true);
        }
    }

    /**
     *
     * @return true if markush search is enabled
     */
    public boolean isMarkushEnabled() {
        return markushEnabled;
    }

    /**
     *
     * @param markushEnabled true: markush search is enabled, false: normal molecule search
     */
    public void setMarkushEnabled(boolean markushEnabled) {
        if (this.markushEnabled != markushEnabled) {
            this.markushEnabled = markushEnabled;
            setDirty(true);            
        }
    }

    /**
     * @param distinctFirstAtomMatching if false, duplicate atom mappings are omitted
     * @see #isDistinctFirstAtomMatching() for more details
     */
    public void setDistinctFirstAtomMatching(boolean distinctFirstAtomMatching) {
        // Unlike the other setters, this one does not mark the options dirty. Enabling it forces
        // keepQueryOrder on, and disabling it does not turn keepQueryOrder back off.
        if (this.distinctFirstAtomMatching != distinctFirstAtomMatching) {
            this.distinctFirstAtomMatching = distinctFirstAtomMatching;
            if (distinctFirstAtomMatching) {
                //needed to disclose duplicated atom mappings
                setKeepQueryOrder(true);
            }
        }
    }

    /**
     * @return whether duplicate atom mappings are allowed
     * @see #setDistinctFirstAtomMatching(boolean)
     */
    public boolean isDistinctFirstAtomMatching() {
        return distinctFirstAtomMatching;
    }

    /**
     *
     * @deprecated temporary method for slowing down all-protect search calculation
     */
    @Deprecated
    public void setSwitchOffAllProtectsForTDF(boolean fl) {
        if (switchOffAllProtectsForTDF != fl) {
            switchOffAllProtectsForTDF = fl;
            setDirty(true);
        }
    }

    /**
     *
     * @deprecated temporary method for slowing down all-protect search calculation
     */
    @Deprecated
    public final boolean isSwitchOffAllProtectsForTDF() {
        return switchOffAllProtectsForTDF;
    }

    @Override
    public void setOption(String tag, String value) {
        if ("queryAbsoluteStereo".equalsIgnoreCase(tag)) {
            setQueryAbsoluteStereo(getBoolean(value));
        } else if ("targetAbsoluteStereo".equalsIgnoreCase(tag)) {
            setTargetAbsoluteStereo(getBoolean(value));
        } else if ("markush".equalsIgnoreCase(tag)) {
            setMarkushEnabled(getBoolean(value));
        } else if ("markushHitSupergraph".equalsIgnoreCase(tag)) {
            // Set-only alias of hitIndexType: true selects the inclusion index (1), false the
            // matching index (0). The tag is not listed in OPTION_NAMES.
            setHitIndexType(getBoolean(value) ? 1 : 0);
        } else if ("hitIndexType".equalsIgnoreCase(tag)) {
            // Values other than "m" or "i" are ignored silently, leaving the current type in
            // place.
            if ("m".equalsIgnoreCase(value)) {
                setHitIndexType(0);
            } else if ("i".equalsIgnoreCase(value)) {
                setHitIndexType(1);
            }
        } else if ("distinctFirstAtomMatching".equalsIgnoreCase(tag)) {
            setDistinctFirstAtomMatching(getBoolean(value));
        } else if ("switchOffAllProtectsForTDF".equalsIgnoreCase(tag)) {
            setSwitchOffAllProtectsForTDF(getBoolean(value));
        } else {
            // Tags not recognised here, including "t", are resolved by the superclass.
            super.setOption(tag, value);
        }
    }

    @Override
    public String getOption(String tag) {
        if ("queryAbsoluteStereo".equalsIgnoreCase(tag)) {
            return returnOptionString(isQueryAbsoluteStereo());
        } else if ("targetAbsoluteStereo".equalsIgnoreCase(tag)) {
            return returnOptionString(isTargetAbsoluteStereo());
        } else if ("markush".equalsIgnoreCase(tag)) {
            return returnOptionString(isMarkushEnabled());
        } else if ("hitIndexType".equalsIgnoreCase(tag)) {
            // Only 0 and 1 have a string form, mirroring what setOption accepts.
            switch (hitIndexType) {
            case 0:
                return "m";
            case 1:
                return "i";
            default: throw new IllegalArgumentException("Illegal value for option " + tag);
            }
        } else if ("distinctFirstAtomMatching".equalsIgnoreCase(tag)) {
            return returnOptionString(isDistinctFirstAtomMatching());
        } else if ("switchOffAllProtectsForTDF".equalsIgnoreCase(tag)) {
            // Always the literal "y"/"n", without going through returnOptionString.
            if(isSwitchOffAllProtectsForTDF()){
                return "y";
            }else {
                return "n";
            }

        } else {
            return super.getOption(tag);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone gives a shallow copy. clonecopy then replaces hitIndexes with its own clone.
        MolSearchOptions result = (MolSearchOptions) super.clone();
        clonecopy(result);
        return result;
    }

    @Override
    public void clonecopy(SearchOptions searchOptions) {
        super.clonecopy(searchOptions);
        copyOwnFields(searchOptions);
    }

    @Override
    public void clonecopyOptions(SearchOptions anotherOptions) {
        super.clonecopyOptions(anotherOptions);
        copyOwnFields(anotherOptions);
    }

    /**
     * Copies from this object into the argument. A plain SearchOptions argument receives nothing
     * here.
     */
    private void copyOwnFields(SearchOptions searchOptions) {
        if (searchOptions instanceof MolSearchOptions) {
            MolSearchOptions sooptions = (MolSearchOptions) searchOptions;
            sooptions.hitIncludesRNodes = this.hitIncludesRNodes;
            sooptions.queryAbsoluteStereo = this.queryAbsoluteStereo;
            sooptions.targetAbsoluteStereo = this.targetAbsoluteStereo;
            sooptions.markushEnabled = this.markushEnabled;
            sooptions.hitIndexType = this.hitIndexType;
            sooptions.distinctFirstAtomMatching = this.distinctFirstAtomMatching;
            sooptions.switchOffAllProtectsForTDF = this.switchOffAllProtectsForTDF;
            if (hitIndexes == null) {
                sooptions.hitIndexes = null;
            } else {
                sooptions.hitIndexes = (IntVector) hitIndexes.clone();
            }
        }
    }

    @Override
    public ArrayList<String> toList() {
        ArrayList list = new ArrayList();

        // Options are compared against a fresh substructure instance. A non-default type is
        // emitted first and also applied to that instance, so the remaining options are compared
        // against defaults of the same search type.
        MolSearchOptions theDefault = new MolSearchOptions(SUBSTRUCTURE);
        String typeOpt = getOption("t");
        if (!typeOpt.equalsIgnoreCase(theDefault.getOption("t"))) {
            list.add("t:" + typeOpt);
            theDefault.setOption("t", typeOpt);
        }

        addNonDefaultOptions(list,theDefault);

        return list;
    }

    @Override
    protected String[] getOptionNames() {
        List<String> options = new ArrayList<String>();
        options.addAll(Arrays.asList(super.getOptionNames()));
        options.addAll(Arrays.asList(OPTION_NAMES));

        return options.toArray(new String[0]);
    }
    
    /**
     * Legacy integer codes, converted through MarkushAromaticityHandlingOption.oldCode and
     * fromOldCode.
     */
    public int getMarkushArom() {
        return getMarkushAromHandling().oldCode();
    }
    
    public void setMarkushArom(int markushArom) {
        this.setMarkushAromHandling(MarkushAromaticityHandlingOption.fromOldCode(markushArom));
    }
}
