package beldetia.sss.search.pipeline;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;

import java.util.HashSet;
import java.util.Set;

/**
 * Responsible for deduplicating the search hits:
 * <ul>
 *     <li>In case of HITS search hit mode: if the search is not order-sensitive, ensures
 *          that there is never two search hits returned for which the set of all target
 *          atom indexes included in some mapping from the query to the target are the
 *          same.</li>
 *     <li>In case of MATCHING: no deduplication occurs</li>
 * </ul>
 * Example: A uniqely-enumerated query [CH2]=CC[CH3] may match a target
 * structure [CH3]=CC[CH2] in two different manners when preparing the query
 * so that the atoms of the conjugated C=C double bonds as well as the terminal
 * carbon atoms are equivalent, resulting in two distinct search hits.
 * In the line above, the atoms marked [CH2] are equivalent, as well as the
 * atoms marked [CH3].
 */
public class OrderSensitiveFilter extends AbstractDelegatorSearchElement {

    private final SearchSettings settings;

    /**
     * Used only if the search hit deduplication is not order-sensitive
     */
    private final Set<Set<Integer>> seenAtomSets;

    public OrderSensitiveFilter(SearchSettings settings, BaseMolSearchPipelineElement delegate) {
        super(delegate);
        this.settings = settings;
        this.seenAtomSets = new HashSet<Set<Integer>>();
    }

    /**
     * Pulls from the delegate until a hit passes isNewHit or the delegate returns null. Duplicates
     * are skipped silently, and null still ends the sequence.
     */
    @Override
    public SearchHit findNextHit() throws SearchException {
        SearchHit hit;
        do {
            hit = super.findNextHit();
        } while (hit != null && !isNewHit(hit));
        return hit;
    }

    private boolean isNewHit(SearchHit hit) {
        // MATCHING mode never deduplicates and records no atom sets.
        if (settings.searchHitMode == SearchSettings.SearchHitMode.MATCHING) {
            return true;
        }
        // Order-sensitive search keeps every hit. Only unordered search compares atom sets, so
        // different mappings onto the same target atoms count once.
        if (!settings.searchOptions.isOrderSensitiveSearch()) {
            Set<Integer> searchHitAtomIndexes = getSearchHitAtomIndexes(hit);
            if (seenAtomSets.contains(searchHitAtomIndexes)) {
                return false;
            }
            // Recorded after the lookup, so the first hit for an atom set is returned and later
            // ones with the same set are dropped.
            seenAtomSets.add(searchHitAtomIndexes);
        }
        return true;
    }

    /**
     * For all target atoms matched in the given hit, returns a new
     * set that contains the indexes of the matched target atoms, regardless
     * of the order or the multiplicity of the mapping.
     * For the query [CH2]=CC[CH3] hitting the target [CH3]=CC[CH2],
     * this method returns the same set for the hits:
     * [CH2]=CC[CH3] -> [CH3]=CC[CH2] (mapping 0->0, 1->1, 2->2, 3->3)
     * [CH2]=CC[CH3] -> [CH3]=CC[CH2] (mapping 0->3, 1->2, 2->1, 3->0)
     */
    private static Set<Integer> getSearchHitAtomIndexes(SearchHit hit) {
        // Repeated indexes collapse. Group hits {3, 2} and {2, 3} both give the set {2, 3}.
        Set<Integer> result = new HashSet<Integer>();
        for (int[] groupHit : hit.getGroupHit()) {
            for (int targetAtomIdx : groupHit) {
                result.add(targetAtomIdx);
            }
        }
        return result;
    }

    @Override
    public void reset() {
        super.reset();
        // Without this, hits seen before the reset would be suppressed in the next run.
        seenAtomSets.clear();
    }
}
