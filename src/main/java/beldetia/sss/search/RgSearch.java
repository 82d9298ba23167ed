package beldetia.sss.search;

import beldetia.license.Licensable;
import beldetia.marvin.io.formats.mdl.EnhStereoConverter;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.rg.RgSearchComplex;
import beldetia.sss.search.rg.RgSearchQuery;
import beldetia.sss.search.rg.RgSearchUtil;
import beldetia.sss.search.rg.RgSearcher;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.StereoConstants;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Performs rgroup compatible structure search.
 *  
 */
public class RgSearch extends ExtendedSearcherBase implements Licensable, StereoConstants {

    /**
     * A clone of the query, so EnhStereoConverter changes this copy and leaves the caller's
     * molecule in queryMol untouched.
     */
    private RgMolecule workingQuery = null;
    private RgMolecule queryMol = null;
    private Molecule searchTarget = null;
    private Molecule targetMol = null;
    private RgSearchQuery rgQuery = null;
    private RgSearcher rgSearcher;
    /**
     * Cleared whenever the query or target changes, which forces prepareQuery on the next
     * findNextHit.
     */
    private boolean prepared = false;
    /**
     * Cleared only on a query change. A new target reuses the existing searcher through setTarget.
     */
    private boolean searcherCreated = false;
    /**
     * Group hits already returned for the current preparation. Used to drop duplicates when the
     * search is not order sensitive.
     */
    private List<int[][]> foundHits = null;
    private int[] excludeList = null;
    private String licenseEnvironment = "";

    /**
     * Returns the current target molecule
     *
     * @return target molecule
     */
    @Override
    public Molecule getTarget() {
        return targetMol;
    }

    /**
     * Returns the current query molecule
     *
     * @return query molecule
     */
    @Override
    public Molecule getQuery() {
        return queryMol;
    }

    /**
     * Sets whether the atoms appearing in the search query can be mapped only onto atoms
     * having non-H coordination neighbors specified in the query with an atom label or list
     * or "*".
     *
     * @param hitIncludesRNodes the new setting
     */
    public void setHitIncludesRNodes(boolean hitIncludesRNodes) {
        searchOptions.setHitIncludesRNodes(hitIncludesRNodes);
    }

    /**
     * Prepares query and initializes rgsearcher.
     *
     * @throws SearchException
     */
    private void prepareQuery() throws SearchException {
        // Rejected before any state is touched, so the object stays as it was.
        if (searchOptions.getSearchType() == SearchConstants.FULL_FRAGMENT) {
            throw new UnsupportedQueryException("R-group search with FULL_FRAGMENT mode is not implemented yet.");
        }

        // Reset on every preparation, so duplicate filtering restarts with each findFirstHit and
        // each new target.
        foundHits = new ArrayList<int[][]>();

        // Query checks, stereo conversion and RgSearchQuery construction run once per query, not
        // once per target.
        if (!searcherCreated) {
            checkLinkNodes();

            EnhStereoConverter.convert(workingQuery, searchOptions.isQueryAbsoluteStereo());

            // Any failure while building the query surfaces as UnsupportedQueryException, with the
            // original kept as its cause.
            try {
                rgQuery = new RgSearchQuery(workingQuery, searchOptions);
            } catch (Exception e) {
                throw new UnsupportedQueryException("Unsupported query for rgroup search.", e);
            }
        }
        createSearcher();

        prepared = true;
    }

    /**
     * Rejects queries containing a link node adjacent to an attachment atom.
     */
    private void checkLinkNodes() {
        if(RgSearchUtil.containsLinkNodeAdjacentToAttachmentAtom(workingQuery)) {
            throw new UnsupportedQueryException("Link node adjacent to attachment atom.");
        }
    }

    /**
     * Checks whether query contais side chains only, and creates the searcher object.
     *
     * @throws SearchException
     */
    private void createSearcher() throws SearchException {
        if (!searcherCreated) {
            if (rgQuery.hasUnusedRGroupsOnly()) {
                rgSearcher = new UnusedRgSearcher(workingQuery, searchTarget, searchOptions);
            } else {
                // Written into the shared options before RgSearchComplex is built, so the searcher
                // is created with these indices.
                searchOptions.chiralAtomIndices = rgQuery.getChiralAtomIndices();
                rgSearcher = new RgSearchComplex(searchOptions, licenseEnvironment, rgQuery, searchTarget, excludeList);
            }

            searcherCreated = true;
        } else {
            rgSearcher.setTarget(searchTarget, excludeList);
        }
    }

    @Override
    public SearchHit findFirstHit() throws SearchException {
        // Forces a fresh preparation, which restarts enumeration and empties foundHits.
        prepared = false;
        return findNextHit();
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        if (!prepared) {
            prepareQuery();
        }
        int[][] groupHit = null;

        SearchHit retval;

        // Skips group hits already returned. In order-sensitive mode the first hit found is always
        // taken.
        while ((retval = rgSearcher.findNext()) != null) {
            groupHit = retval.getGroupHit();
            if (searchOptions.isOrderSensitiveSearch() || RgSearchUtil.isNewHit(foundHits, groupHit)) {
                break;
            }
        }
        if (retval == null) {
            return null;
        }
        // Recorded in order-sensitive mode as well, though only the other mode reads the list.
        foundHits.add(groupHit);

        return retval;
    }

    /**
     * Prints the given single hit.
     *
     * @param hit Single hit format: <code>int[]</code>.
     */
    public static void printHit(int[] hit) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < hit.length; i++) {
            sb.append(hit[i] + " ");
        }
        System.out.println(sb.toString());
    }

    /**
     * Stops execution. Not necessary for this implementation.
     */
    @Override
    public void stop() {
    }

    public boolean isLicensed() {
        return true;
    }

    public void setLicenseEnvironment(String environment) {
        this.licenseEnvironment = environment;
    }

    /**
     * R-group search ignores matchers, so pre-match restrictions added this way have no effect
     * here.
     */
    @Override
    public void addMatcher(MoleculeMatcher matcher) {
        //not implemented; ignored
    }

    @Override
    public void setQueryMolStack(MolStack molstack) {
        Molecule query = molstack.getMol(MolStack.LayerName.SEARCHER_ORIG_INPUT);
        // The cast requires an RgMolecule in the SEARCHER_ORIG_INPUT layer.
        queryMol = (RgMolecule) query;
        if (query != null) {
            workingQuery = (RgMolecule) query.clone();
        }
        prepared = false;
        searcherCreated = false;
    }

    @Override
    public void setTargetMolStack(MolStack molstack) {
        targetMol = molstack.getMol(MolStack.LayerName.SEARCHER_ORIG_INPUT);
        searchTarget = molstack.getMol(MolStack.LayerName.SEARCHER_ORIG_INPUT);
        excludeList = (int[]) molstack.getJunk(MolStack.HauledLabel.EXCLUDE_LIST);
        prepared = false;
    }
}
