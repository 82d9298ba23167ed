/* Working replacement for the toolkit's searcher marker (beldetia.util.search.MolSearcher), written from its callers in beldetia SSS:
   the callers only implement it, so it declares nothing. */
package beldetia.util.search;

/**
 * Marker interface of molecule searchers.
 */
public interface MolSearcher {
}
