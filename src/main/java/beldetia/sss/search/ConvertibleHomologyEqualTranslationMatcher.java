/*
 * Restricts a search map when the target is a Supergraph: each target search atom whose
 * homology-converted index differs from its original index, and whose atom lacks the
 * equal-translation property, has its column cleared. The query is ignored, and the matcher adds
 * no refinement or special hydrogen handling.
 */
package beldetia.sss.search;

import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.sss.search.searchmap.SearchMap;
import beldetia.struc.Molecule;

/**
 * match equal translation homology atoms in set 
 */
class ConvertibleHomologyEqualTranslationMatcher implements MoleculeMatcher {
    private Supergraph supergraph = null;
    private StructureSearch searcher;

    /**
     * A non-Supergraph target trips the assertion when assertions are enabled and otherwise leaves
     * any earlier Supergraph in place, so compareAllAtoms may do nothing.
     */
    public void setTarget(Molecule target) {
        if (target instanceof Supergraph) {
            supergraph = (Supergraph) target;
        } else {
            assert false : getClass().getName() + " wasn't set a Supergraph target.";
        }
    }

    public void setQuery(Molecule query) {
    }

    public void setSearcher(StructureSearch src) {
        this.searcher = src;
    }

    public void compareAllAtoms(SearchMap map) {
        if (supergraph == null) {
            return;
        }
        // Walks the searcher's target search atoms, mapping each to its original atom index;
        // negative values have no original atom and are skipped.
        for (int tA = 0; tA < searcher.strAtoms; tA++) {
            int origTA = searcher.origAtomIndexes[tA];
            if (origTA < 0) {
                continue;
            }
            if (supergraph.getOrigAtomIndex(origTA) != supergraph.getHomologyConvertedIndex(origTA)
                && !HomologyConversionUtil.hasEqualTranslationProperty(supergraph.getAtom(origTA))) {
                map.clearColumnExcept(0, tA);
                map.clearMap(0, tA);
            }
        }
    }

    public boolean isSpecialQueryH(int i) {
        return false;
    }

    public boolean isSpecialTargetH(int i) {
        return false;
    }

    public boolean refine(int qAnaturalInd, SearchMap map) {
        return false;
    }
}
