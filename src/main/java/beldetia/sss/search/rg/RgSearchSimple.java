/*
 * Runs an R-group query by enumeration: each member combination of the descriptor becomes one
 * concrete query, and the target is searched with each query in turn, one hit per findNext call.
 * currentIndex selects the combination, and lastHit decides whether to keep drawing hits from the
 * current query or to set up the next one. A query is built from the root clone and its chosen
 * members only when first needed, then cached for later targets. Every hit is mapped back through
 * the enumeration marks and then through remapHit into root atom order, so callers see positions
 * of root atoms.
 */
package beldetia.sss.search.rg;

import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.RgSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchHitUtils;
import beldetia.struc.Molecule;

import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;

import java.util.Hashtable;

/**
 * Searches on an RgMolecule with simple R-group definitions by enumerating
 * the member combinations and searching each enumerated query.
 */
public class RgSearchSimple implements RgSearcher {

    private RgSearchDescriptor descriptor;
    /**
     * Built query per combination index; null until findNext first reaches that combination.
     * setTarget keeps these, so later targets reuse them.
     */
    private Molecule[] queryMolecules;
    /**
     * For each combination, the member index chosen for each R-node, in getRgnodes order.
     */
    private int[][] memberChoices;
    /**
     * rgsearch IDs of the atoms of the root clone for each combination; their count sets the
     * length of remapped hits.
     */
    private int[][] atomIds;
    private int atomCount;
    /**
     * Non-null means the current query may still yield hits, so findNext keeps searching without
     * setting the query again.
     */
    private SearchHit lastHit;
    private int currentIndex;
    private SimpleSearcher searcher;

    private RgSearch rgSearch;
    private Molecule target;
    private int[] targetMapping;

    public RgSearchSimple(RgSearch rgSearch, RgSearchDescriptor descriptor, Molecule target, int[] targetToOrigMap) throws SearchException {
        this.rgSearch = rgSearch;
        this.target = target;
        this.targetMapping = targetToOrigMap;
        this.descriptor = descriptor;
        // Arrays are sized by combinationCount, the product of member counts over the R-group
        // attachment atoms.
        queryMolecules = new Molecule[descriptor.combinationCount];
        memberChoices = new int[descriptor.combinationCount][descriptor.getRgnodes().size()];
        atomIds = new int[descriptor.combinationCount][];
        atomCount = descriptor.rootMolecule.getAtomCount();

        lastHit = null;
        currentIndex = 0;
        
        // The exception is unchecked even though the constructor declares SearchException.
        if (descriptor.getRgnodes().size() == 0) {
            // only unused definitions
            throw new IllegalArgumentException("Rg molecule with only unused definitions is not supported by rgroup simple search.");
            
        }

        initSearcher();

    }

    @Override
    public void setTarget(Molecule target, int[] targetToOrigMapIn) throws SearchException {
        this.target = target;
        this.targetMapping = targetToOrigMapIn;
        // Starting over at combination 0 with lastHit null makes findNext set the first query on
        // the new searcher.
        this.currentIndex = 0;
        this.lastHit = null;
        initSearcher();
    }

    private void initSearcher() throws SearchException {
        searcher = SimpleSearcherFactory.createSearcherWithoutAromatization(rgSearch.getSearchOptions());
        searcher.setTarget(target, targetMapping);
    }

    @Override
    public SearchHit findNext() throws SearchException {
        SearchHit hit = null;
        // search in combinations
        while (hit == null && currentIndex < descriptor.combinationCount) {
            // The query is set only when moving to a new combination, because setting it again
            // would restart the hit iteration of the current one.
            if (lastHit == null) { // not the next hit in the current molecule
                // build query
                // calc members
                if (queryMolecules[currentIndex] == null) {
                    // chooseMembers must run first, since buildQuery reads memberChoices at
                    // currentIndex.
                    chooseMembers();
                    buildQuery();
                }
                Molecule q = queryMolecules[currentIndex];
                // mark the enumerated structure!
                EnumerationMapper.mark(q);
                
                searcher.setQuery(q);
            }
            try {
                lastHit = searcher.findNextHit();
                hit = lastHit;
                if (hit != null) {
                    // The matching query's enumMapping properties give the atom order used to map
                    // the hit; getMapping returns null if an atom has no mark.
                    hit = SearchHitUtils.mapHit(hit, EnumerationMapper.getMapping(((BaseMolSearch)searcher).getMatchingQuery()));
                }
            } catch (Exception ex) {
                throw new SearchException(ex);
            }
            if (hit != null) {
                // map hit to old structure
                remapHit(hit);
            } else {
                // A null hit means this combination is exhausted; after the last one the loop ends
                // and null is returned.
                currentIndex++;
            }
        }
        return hit;
    }

    /**
     * Rewrites a hit from enumerated-query order into root order: each root atom takes the single
     * hit of its atom in the query, and the group hits of all query atoms with the same rgsearch
     * ID are concatenated. IDs are expected to run from 1 to the number of root atoms.
     */
    private void remapHit(SearchHit hit) {
        int[] singleHits = hit.getSingleHit();
        int[][] groupHits = hit.getGroupHit();

        int[][] newGroupHit = new int[atomIds[currentIndex].length][];
        int[] newSingleHit = new int[atomIds[currentIndex].length];
        
        // Indexed by rgsearch ID, so slot 0 stays unused.
        int[] lengths = new int[atomIds[currentIndex].length + 1];

        for (int i = 0; i < atomIds[currentIndex].length; i++) {
            int id = atomIds[currentIndex][i];
            int idx = RgSearchUtil.getAtomIndexFromMapID(id, queryMolecules[currentIndex]);
            newSingleHit[i] = singleHits[idx];
        }
        
        for (int i = 0; i < singleHits.length; i++) {
            int atomid = RgSearchUtil.getAtomID(queryMolecules[currentIndex].getAtom(i));
            // Counting pass: if two query atoms with ID 3 have 2 and 1 group hits, lengths[3]
            // becomes 3.
            lengths[atomid] += groupHits[i].length;
        }
        for (int i = 1; i <= newGroupHit.length; i++) {
            newGroupHit[i - 1] = new int[lengths[i]];
            // The counts become write cursors for the filling pass below.
            lengths[i] = 0; // reset for filling				
        }
        for (int i = 0; i < singleHits.length; i++) {
            for (int j = 0; j < groupHits[i].length; j++) {
                int atomid = RgSearchUtil.getAtomID(queryMolecules[currentIndex].getAtom(i));
                newGroupHit[atomid - 1][lengths[atomid]] = groupHits[i][j];
                lengths[atomid]++;
            }
        }
        hit.setSingleHit(newSingleHit);
        hit.setGroupHit(newGroupHit);
    }    

    private void buildQuery() {
        // build combinations
        queryMolecules[currentIndex] = descriptor.rootMolecule.cloneMolecule();
        atomCount = queryMolecules[currentIndex].getAtomCount();
        atomIds[currentIndex] = new int[atomCount];
        for (int i = 0; i < atomCount; i++) {
            atomIds[currentIndex][i] = RgSearchUtil.getAtomID(queryMolecules[currentIndex].getAtom(i));
        }

        Hashtable rootParities = new Hashtable();
        Hashtable rgroupTable = new Hashtable();
        queryMolecules[currentIndex].setDim(0);
        // Root parities are recorded once, before any member is merged, so changeParityIfNeeded
        // can compare against them after each merge.
        RgSearchUtil.storeRootParities(queryMolecules[currentIndex], rootParities);


        int rnodcount = descriptor.getRgnodes().size();
        for (int i = 0; i < rnodcount; i++) {
            RgNode n = (RgNode) descriptor.getRgnodes().get(i);
            RgMember member = descriptor.rgroups[n.rgroupId - 1].members.get(memberChoices[currentIndex][i]);
            Molecule m = member.getMolecule().cloneMolecule();
            m.setDim(0);
            // Member parities accumulate in the one rgroupTable shared by all R-nodes of this
            // combination.
            RgSearchUtil.storeSubstParities(m, rgroupTable);
            RgSearchUtil.mergeMols2(queryMolecules[currentIndex], n.atomId, m, member.attachment);

            RgSearchUtil.changeParityIfNeeded(queryMolecules[currentIndex], rootParities, rgroupTable);
        }
    }

    /**
     * Splits currentIndex into mixed-radix digits, with the last R-node least significant. With
     * member counts 2 and 3 and index 4: r=1 gives 4%3=1 and leaves 1; r=0 gives 1%2=1, so the
     * choices are [1,1], since 1*3+1=4. Each index below the combination count gives a distinct
     * choice.
     */
    private void chooseMembers() {
        int remaining = this.currentIndex;

        for (int r = memberChoices[this.currentIndex].length - 1; r >= 0; r--) {
            int memberCount = descriptor.rgroups[((RgNode) descriptor.getRgnodes().get(r)).rgroupId - 1].members.size();
            memberChoices[this.currentIndex][r] = remaining % memberCount;
            remaining /= memberCount;
        }
    }
}
