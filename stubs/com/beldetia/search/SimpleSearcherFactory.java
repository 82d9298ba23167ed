/* Working replacement for the toolkit's searcher factory (com.beldetia.search.SimpleSearcherFactory), written from its callers in beldetia SSS. */
package com.beldetia.search;

import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.MolSearchOptions;

/**
 * Creates {@link BaseMolSearch} searchers that apply no transformer (no aromatization) to their inputs.
 */
public class SimpleSearcherFactory {

    private SimpleSearcherFactory() {
    }

    /**
     * Creates a searcher with default (substructure) options.
     * @return the new searcher
     */
    public static BaseMolSearch createSearcherWithoutAromatization() {
        return new BaseMolSearch();
    }

    /**
     * Creates a searcher with the given options.
     * @param options the search options (copied)
     * @return the new searcher
     */
    public static BaseMolSearch createSearcherWithoutAromatization(MolSearchOptions options) {
        return new BaseMolSearch(options);
    }

    /**
     * Creates a searcher with the given options and the other settings of an earlier searcher.
     * @param searcher the earlier searcher; if it is not a BaseMolSearch only the options are used
     * @param options the search options (copied)
     * @return the new searcher
     */
    public static BaseMolSearch createSearcherWithoutAromatization(SimpleSearcher searcher, MolSearchOptions options) {
        if (searcher instanceof BaseMolSearch) {
            return new BaseMolSearch((BaseMolSearch) searcher, options);
        }
        return new BaseMolSearch(options);
    }
}
