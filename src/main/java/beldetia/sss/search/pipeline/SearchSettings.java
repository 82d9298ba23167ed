package beldetia.sss.search.pipeline;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.PreMatchMatcher;
import beldetia.sss.search.timeout.TimeLimit;

import com.beldetia.search.transformation.Transformer;

public class SearchSettings {
    /**
     * Public and assignable directly, which bypasses the copy made in setSearchOptions.
     */
    public MolSearchOptions searchOptions;

    public enum SearchHitMode { MATCHING, HITS }

    public boolean isOrigTargetMayBeMarkush = true;
    public boolean keepUndefRgroupOrder = false;
    public String licenseEnvironment = "";

    /**
     * Optional, external transformation to be applied to query molecules.
     * {@code null} if the transformation should not be applied.
     */
    public Transformer transformer;

    /**
     * Optional prematcher.
     */
    public PreMatchMatcher preMatcher = new PreMatchMatcher();

    /**
     * Specifies the search result mode of the pipeline.
     */
    public SearchHitMode searchHitMode;

    /**
     * Time limit of the search execution.
     */
    public TimeLimit timeLimit;


    /**
     * Copy constructor.
     */
    public SearchSettings(SearchSettings source) {
        isOrigTargetMayBeMarkush = source.isOrigTargetMayBeMarkush;
        keepUndefRgroupOrder = source.keepUndefRgroupOrder;
        licenseEnvironment = source.licenseEnvironment;
        // Transformer, prematcher and time limit are shared with the source, not copied. Only the
        // search options get their own object.
        transformer = source.transformer;
        preMatcher = source.preMatcher;
        searchHitMode = source.searchHitMode;
        timeLimit = source.timeLimit;
        setSearchOptions(source.searchOptions);
    }

    public SearchSettings(MolSearchOptions searchOptions) {
        setSearchOptions(searchOptions);
    }

    public SearchSettings() {
        // Defaults to a substructure search.
        searchOptions = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
    }

    /**
     * Specifies the search options. May NOT be null.
     */
    public void setSearchOptions(MolSearchOptions options) {
        // A fresh object is filled from options through clonecopy. A null argument throws
        // NullPointerException.
        searchOptions = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
        options.clonecopy(searchOptions);
    }

    public MolSearchOptions getSearchOptions() {
        // Returns the stored object itself, so changes to it affect these settings.
        return searchOptions;
    }
}
