package beldetia.sss.search;

import beldetia.sss.search.rg.RgSearcher;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Searches only the root structure of the R-group query against the target.
 */
public class UnusedRgSearcher implements RgSearcher {

    private BaseMolSearch searcher;

    /**
     * @param query the R-group query, its root is searched
     * @param target the target molecule
     * @param options search options
     * @throws beldetia.sss.search.SearchException
     */
    public UnusedRgSearcher(RgMolecule query, Molecule target, MolSearchOptions options)
            throws SearchException {
        this.searcher = new BaseMolSearch(options);
        this.searcher.setTarget(target);
        this.searcher.setQuery(query.getRoot());
    }

    @Override
    public SearchHit findNext() throws SearchException {
        return searcher.findNextHit();
    }

    @Override
    public void setTarget(Molecule target, int[] excludeList) {
        searcher.setTarget(target, excludeList);
    }
}
