/*
 * Matches an R-group query against one target molecule and reports each full match as one
 * SearchHit with a slot for every original query atom. A root searcher finds hits of the query
 * core. For each root hit, the matching R-group member hits are gathered for every R-node, and
 * pairs that cannot coexist are recorded in a conflict matrix. A backtracking walk then looks for
 * a combination that passes the attachment, stereo, coverage, s-count and occurrence checks. The
 * current root hit, the chosen node hits and the covered bonds are kept in fields, so each
 * findNext call resumes where the last one stopped until setTarget resets them.
 */
package beldetia.sss.search.rg;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.ArrayTools;
import beldetia.core.util.BondTable;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.BaseMolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.OccurenceParser;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.UnsupportedQueryException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;
import com.google.common.primitives.Ints;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/**
 * An instance keeps its enumeration state in fields between findNext calls, so it serves one
 * target at a time until setTarget replaces it.
 */
public class RgSearchComplex implements RgSearcher {
    /**
     * Reused for every R-group member query; prepareRgroupMembers binds it to the working target
     * and swaps its query per member.
     */
    private SimpleSearcher rgroupSearcher = null;
    /**
     * Searches the root query and yields root hits one by one for findNext to expand.
     */
    private SimpleSearcher rootSearcher = null;
    private RgSearchQuery query;
    private MolSearchOptions options;
    /**
     * Member hits are computed lazily on the first findNext after a target change and then reused
     * for every root hit of that target.
     */
    private boolean rgroupsPrepared = false;
    /**
     * True while the working target is the hydrogenized copy, so reported atom indexes past the
     * original atom count must be mapped back.
     */
    private boolean explicitH = false;

    /**
     * The working molecule: either originalTarget or its explicit-H copy, chosen by
     * updateTargetWithExplicitH.
     */
    private Molecule target = null;
    private Molecule originalTarget = null;
    /**
     * Cached hydrogenized copy of originalTarget; dropped on setTarget so it is rebuilt for the
     * new molecule.
     */
    private Molecule explicitHTarget = null;

    /**
     * For each node, the position of its currently chosen candidate hit, or -1 while none is
     * chosen.
     */
    int[] nodeHitIndexes;
    int nodeCount;
    RgNode[] nodes;
    /**
     * Root hit being expanded; null tells findNext to fetch the next one from rootSearcher.
     */
    SearchHit rootHit = null;
    /**
     * Set once node hits have been collected for rootHit, so a later call resumes backtracking
     * instead of recollecting hits and rebuilding conflicts.
     */
    boolean newRootHit = false;
    /**
     * conflicts[i][j][a][b] with i < j is true when hit a of node i cannot be combined with hit b
     * of node j; only the upper triangle is allocated.
     */
    boolean[][][][] conflicts = null;
    /**
     * Indexed by R-group number minus one: true if any node of that group had more than one
     * candidate for the current root hit.
     */
    boolean[] nodeMultiple = null;
    /**
     * Target bonds covered by the root hit plus the attachment bonds of the currently chosen node
     * hits; kept in step as the backtracking adds and removes hits.
     */
    Set<Integer> targetBondIndexes = null;
    private int[] targetIndexes;

    public RgSearchComplex(MolSearchOptions options, String version, RgSearchQuery query, Molecule target, int[] targetIndexes) throws SearchException {
        this.options = options;
        this.target = target;
        originalTarget = target;
        this.targetIndexes = targetIndexes;
        this.query = query;
        // The order of this array fixes the node numbering used by nodeHitIndexes, conflicts and
        // the negative node references inside attachment ids and chirality entries.
        nodes = query.getRgnodes().toArray(new RgNode[0]);
        nodeCount = nodes.length;
        if (nodeCount == 0) throw new IllegalArgumentException("Rg molecule with only unused definitions is not supported by rgroup complex search.");
        // Also switches to the explicit-H target before the root searcher is bound, so root hits
        // use the same atom numbering as later member hits.
        initSearchers();
    }

    @Override
    public void setTarget(Molecule target, int[] targetIndexes) {
        this.targetIndexes = targetIndexes;
        originalTarget = target;
        this.target = target;
        explicitHTarget = null;
        rgroupsPrepared = false;
        rootHit = null;
        newRootHit = false;
        // Must run before rootSearcher.setTarget so that the root searcher receives the
        // hydrogenized copy whenever the query needs explicit H.
        updateTargetWithExplicitH();
        if (rootSearcher != null) {
            rootSearcher.setTarget(this.target, targetIndexes);
        }
    }

    // preparing hits for later use of stereo constraints
    private void prepareRgroupMembers() throws SearchException {
        // Binds the member searcher to the working target, so member hit indexes share the
        // numbering of the root hits.
        rgroupSearcher.setTarget(target, targetIndexes);
        // Group slots run from 0 through the largest R-group id; empty slots are skipped in both
        // passes.
        for (int i = 0; i < query.getMaxRGroupId() + 1; ++i) {
            RgGroup rgroup = query.getRgroups()[i];
            if (rgroup == null) continue;
            for (int j = 0; j < rgroup.members.size(); ++j) {
                // Hits left over from a previous target are cleared before any member is searched
                // again.
                rgroup.members.get(j).clearHits();
            }
        }
        for (int i = 0; i < query.getMaxRGroupId() + 1; ++i) {
            RgGroup rgroup = query.getRgroups()[i];
            if (rgroup == null) continue;
            for (int j = 0; j < rgroup.members.size(); ++j) {
                RgMember member = rgroup.members.get(j);
                rgroupSearcher.setQuery(member.getMolecule());
                SearchHit hit = null;
                List<Hashtable<String, Boolean>> stereoList = new ArrayList<>();
                // Every hit of the member is taken, and its stereo directions are stored at the
                // same position, so stereo list entry j belongs to member hit j.
                while ((hit = rgroupSearcher.findNextHit()) != null) {
                    member.addHit(hit);
                    stereoList.add(getStereoDirections(rgroupSearcher, hit.getSingleHit()));
                }
                member.setStereoList(stereoList);
            }
        }
    }

    @Override
    public SearchHit findNext() throws SearchException {
        // Member hits depend only on the target, so they are searched once here rather than once
        // per root hit.
        if (!rgroupsPrepared) {
            prepareRgroupMembers();
            rgroupsPrepared = true;
        }
        // Each pass either returns a combined hit or discards the current root hit and moves on to
        // the next one.
        while(true) {
            if (rootHit == null) {
                rootHit = rootSearcher.findNextHit();
                // A fresh root hit clears the flag so that prepareHit collects node hits and
                // conflicts for it.
                newRootHit = false;
                if (rootHit == null) {
                    // The root searcher is exhausted, which ends the whole search for this target.
                    return null;
                }
            }
            int[][] groupHits = rootHit.getGroupHit();
            // One slot for each root atom and one for each R-node; root atoms are placed by their
            // original query index, and R atoms by node.index.
            int[][] allGroupHits = new int[groupHits.length + nodeCount][];
            Hashtable<String, Boolean> ht = getStereoDirections(rootSearcher, rootHit.getSingleHit());
            // On success rootHit is kept and newRootHit stays true, so the next call starts at the
            // last node and moves on to the next combination of this root hit.
            if (searchNodeCombinations(rootHit, ht)){
                copyRootGroupHits(groupHits, allGroupHits);
                fillNodeGroupHits(allGroupHits);
                convertAttachmentIndexes(allGroupHits);
                return new SearchHit(allGroupHits);
            }
            else {
                // No further node combination satisfies the constraints, so the next loop pass
                // fetches a new root hit.
                rootHit = null;
            }
        }

    }

    private void convertAttachmentIndexes(int[][] allGroupHits) {
        // Only the hydrogenized copy holds atoms that the caller's molecule lacks, so without
        // explicit H the indexes are returned unchanged.
        if (!explicitH) return;
        for (int i = 0; i < allGroupHits.length; ++i) {
            convertAtomIndex(allGroupHits[i]);
        }
    }

    /**
     * Atoms at or past the original atom count exist only in the hydrogenized copy; each one is
     * replaced by the negated index of its first ligand. For example, with 10 original atoms,
     * index 12 for a hydrogen bonded to atom 3 becomes -3.
     */
    private void convertAtomIndex(int[] atomList) {
        if (atomList == null) return;
        int originalAtomCount = originalTarget.getAtomCount();
        for (int i = 0; i < atomList.length; ++i) {
            if (atomList[i] >= originalAtomCount) {
                MolAtom a = target.getAtom(atomList[i]);
                int ligandIndex = target.indexOf(a.getLigand(0));
                if (ligandIndex == 0) {
                    // Negating index 0 would give 0, a valid atom index, so a hydrogen on atom 0
                    // is reported as Integer.MIN_VALUE instead.
                    atomList[i] = Integer.MIN_VALUE;
                }
                else {
                    atomList[i] = -ligandIndex;
                }
            }
        }
    }

    private void fillNodeGroupHits(int[][] allGroupHits) {
        for (int i = 0; i < nodeCount; ++i) {
            RgNode node = nodes[i];
            RgNodeSearchHit hit = node.getHit(nodeHitIndexes[i]);
            // The member's group hit is flattened into one array for the R atom's slot; for
            // example {{4},{5},{7}} becomes {4,5,7}.
            allGroupHits[node.index] = Ints.concat(hit.searchHit.getGroupHit());
        }
    }

    /**
     * groupHits follows the original query order with the R atoms left out, so j advances only on
     * non-R atoms. For original atoms [C, R1, N], groupHits[0] goes to slot 0 and groupHits[1]
     * goes to slot 2.
     */
    private void copyRootGroupHits(int[][] groupHits, int[][] allGroupHits) {
        Molecule originalQuery = query.getOriginalQuery();
        int count = originalQuery.getAtomCount();
        int j = 0;
        for (int i = 0; i < count; ++i) {
            if (originalQuery.getAtom(i).getAtno() != MolAtom.RGROUP) {
                allGroupHits[i] = groupHits[j++];
            }
        }
    }

    public void setTarget(Molecule target) {
        // Passes null as the target index array.
        setTarget(target, null);
    }

    /**
     * Initializes the search engines and sets the target and the root query of the root searcher.
     */
    private void initSearchers() throws SearchException {
        // The working target must be settled before the root searcher is bound to it at the end of
        // this method.
        updateTargetWithExplicitH();
        // initialize root searcher
        if (rootSearcher == null) {
            rootSearcher = SimpleSearcherFactory.createSearcherWithoutAromatization();
            // A newly created searcher has not been configured yet, so marking the options dirty
            // forces the setup block below to run.
            this.options.setDirty(true);
        }
        if (options.isDirty()) {
            // A fresh substructure options object receives a copy of the caller's settings, with
            // order-sensitive search turned on; the local variable hides the field.
            MolSearchOptions options = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
            this.options.clonecopyOptions(options);
            options.setOrderSensitiveSearch(true);
            rootSearcher = SimpleSearcherFactory.createSearcherWithoutAromatization(rootSearcher, options);
        }
        // initialize R-group searcher
        if (rgroupSearcher == null) {
            rgroupSearcher = SimpleSearcherFactory.createSearcherWithoutAromatization();
            this.options.setDirty(true);
        }
        // The dirty flag is cleared only after both blocks, so when the options are dirty both
        // searchers are rebuilt with the same settings.
        if (options.isDirty()) {
            MolSearchOptions options = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
            this.options.clonecopyOptions(options);
            options.setOrderSensitiveSearch(true);
            rgroupSearcher = SimpleSearcherFactory.createSearcherWithoutAromatization(rgroupSearcher, options);
        }
        options.setDirty(false);
        rootSearcher.setTarget(target, targetIndexes);
        // Only the root query is fixed here; the member searcher gets its query per member in
        // prepareRgroupMembers.
        rootSearcher.setQuery(query.getRoot());
    }

    /**
     * Backtracking over nodes: i is the node being assigned, i == nodeCount means every node holds
     * a hit, and i == -1 means all combinations are used up. With two nodes of two candidates
     * each, the walk is (0,0), (0,1), (1,0), (1,1), minus pairs marked in conflicts.
     */
    private boolean searchNodeCombinations(SearchHit hitRoot, Hashtable<String, Boolean> stereoList) throws SearchException {
        // Read before prepareHit sets the flag: the first call on a root hit starts at node 0, and
        // a resumed call starts at the last node so the previously returned combination is
        // advanced.
        int i = newRootHit ?  nodeCount - 1 : 0;
        if (!prepareHit(hitRoot, stereoList)) return false;
        int lastHit;
        while(i != -1) {
            if (i < nodeCount) {
                lastHit = nodeHitIndexes[i];
                // Node i still has untried candidates; otherwise its choice is cleared and the
                // walk backs up to node i - 1.
                if (nodeHitIndexes[i] + 1 < nodes[i].getCandidateCount()) {
                    i = findNextSuitableRgNodeHitCombination(i, lastHit);
                }
                else {
                    if (lastHit > -1) {
                        // The abandoned hit's attachment bonds leave targetBondIndexes, so the set
                        // only ever reflects the chosen hits.
                        removeBondIndexes(nodes[i].getHit(lastHit));
                    }
                    nodeHitIndexes[i] = -1;
                    --i;
                }
            }
            else { // last node reached, suitable combination found
                if (checkHitConstraints(hitRoot, stereoList)) {
                    return true;
                }
                else {
                    // Stepping back to the last node makes it try its next candidate on the
                    // following pass.
                    --i;
                }
            }
        }
        return false;
    }

    private boolean prepareHit(SearchHit hitRoot, Hashtable<String, Boolean> stereoList) throws SearchException {
        // For a resumed root hit, the node hits, conflicts, bond set and nodeHitIndexes from the
        // previous call are kept untouched.
        if (!newRootHit) {
            collectNodeHits(stereoList, hitRoot);
            calculateConflicts();
            // Checked before the dummy and stereo conflicts are marked, so a root hit whose
            // required R-group has no hits is rejected early.
            if (!checkNodesHaveHits()) return false;
            markDummyConflicts();
            markStereoConflicts(hitRoot.getSingleHit());
            targetBondIndexes = getTargetHitBondIndexes(query.getRoot(), target, hitRoot);
            // Every node starts with no choice; findNextSuitableRgNodeHitCombination moves each
            // index up from -1.
            nodeHitIndexes = new int[nodeCount];
            Arrays.fill(nodeHitIndexes, -1);
        }
        return true;
    }

    private boolean checkNodesHaveHits() {
        for (RgNode n : nodes) {
            // An empty occurrence definition makes the empty choice unavailable for that node, so
            // it needs at least one real hit.
            if ("".equals(query.getRgroups()[n.rGroupNo - 1].getDefinition())) {
                n.removeDummyHit();
                if (n.getCandidateCount() == 0) return false;
            }
        }
        return true;
    }

    private boolean checkHitConstraints(SearchHit hitRoot, Hashtable<String, Boolean> stereoList) {
        // The checks run from cheapest to costliest, and the first failure rejects the
        // combination.
        if (!checkAttachmentLigands(hitRoot)) return false;
        if (options.getStereoSearchType() != SearchConstants.STEREO_IGNORE && !checkStereoMatch(stereoList, hitRoot.getSingleHit())) return false;
        if ((options.getSearchType() == SearchConstants.FULL || options.getSearchType() == SearchConstants.DUPLICATE) && !checkAllAtomsCovered(nodes, nodeHitIndexes, hitRoot)) {
            return false;
        }
        // hitNumbers[g] counts the nodes of R-group g + 1 that hold a real hit; forbiddenAtoms
        // collects their connecting atoms for the s-count check.
        int[] hitNumbers = new int[query.getMaxRGroupId() + 1];
        ArrayList<MolAtom> forbiddenAtoms = new ArrayList<>();
        countHitNumbersAndAttachmentPointsInTarget(hitNumbers, forbiddenAtoms);
        if (!checkSCounts(hitRoot.getSingleHit(), false, forbiddenAtoms)) {
            return false;
        }
        if (!checkGroupOccurrences(hitNumbers, nodeMultiple)) {
            return false;
        }
        return true;
    }

    public void countHitNumbersAndAttachmentPointsInTarget(int[] hitNumbers, ArrayList<MolAtom> forbiddenAtoms) {
        for (int n = 0; n < nodeCount; n++) {
            // Indexes at or past getHitCount are not counted as real hits.
            if (nodeHitIndexes[n] < nodes[n].getHitCount()) {
                RgNode node = nodes[n];
                ++hitNumbers[node.rGroupNo - 1];
                int[] connectingAtoms = node.getHit(nodeHitIndexes[n]).connectingAtoms;
                for (int i = 0; i < node.attachmentCount; i++) {
                    forbiddenAtoms.add(target.getAtom(connectingAtoms[i]));
                }
            }
        }
    }

    /**
     * Moves node i to its next candidate that conflicts with none of the hits chosen for nodes
     * 0..i-1, then returns i + 1. If no such candidate is left, the node is reset to -1 and i - 1
     * is returned.
     */
    public int findNextSuitableRgNodeHitCombination(int i, int lastHit) {
        boolean ok = false;
        // ok is set before each increment, so the loop stops at the first candidate that survives
        // the pairwise check.
        while (nodeHitIndexes[i] + 1 < nodes[i].getCandidateCount() && !ok) {
            ok = true;
            ++nodeHitIndexes[i];
            // for each pair if the node hit is conflicting with the prev nodes hit
            for (int j = 0; j < i; ++j) {
                // Indexed [j][i] with j < i because only the upper triangle of the conflict matrix
                // exists.
                if (conflicts[j][i][nodeHitIndexes[j]][nodeHitIndexes[i]]) {
                    ok = false;
                }
            }
        }
        // The previous choice's bonds are removed after the scan, whether or not a new candidate
        // was found.
        if (lastHit > -1) {
            removeBondIndexes(nodes[i].getHit(lastHit));
        }
        if (ok) {
            addBondIndexes(nodes[i].getHit(nodeHitIndexes[i]));
            ++i;
        } else {
            nodeHitIndexes[i] = -1;
            --i;
        }
        return i;
    }

    private void addBondIndexes(RgNodeSearchHit hit) {
        for (int i : hit.bondIndexes) {
            targetBondIndexes.add(i);
        }
    }

    private void removeBondIndexes(RgNodeSearchHit hit) {
        for (int i : hit.bondIndexes) {
            // Set has no remove(int), so i is boxed and the bond index is removed by value, not by
            // position.
            targetBondIndexes.remove(i);
        }
    }

    /**
     * @return the connected bond indexes inside parts corresponding atom indexes are in hit
     */
    public static Set<Integer> getTargetHitBondIndexes(MoleculeGraph queryGraph, MoleculeGraph targetGraph, SearchHit hit) {
        // Maps each target atom to the root query atom whose group hit holds it, or -1; if an atom
        // occurs in several groups, the last group wins.
        int[] indexes = ArrayTools.createArray(targetGraph.getAtomCount(), -1);
        int[][] groupHit = hit.getGroupHit();
        for (int i = 0; i < groupHit.length; ++i) {
            for (int index : groupHit[i]) {
                // Negative entries do not name target atoms and are skipped.
                if (index >= 0) indexes[index] = i;
            }
        }
        Set<Integer> bonds = new HashSet<Integer>();
        BondTable bt = queryGraph.getBondTable();
        for (int i = 0; i < targetGraph.getBondCount(); ++i) {
            MolBond bond = targetGraph.getBond(i);
            int ai1 = indexes[targetGraph.indexOf(bond.getAtom1())];
            int ai2 = indexes[targetGraph.indexOf(bond.getAtom2())];
            // A target bond counts when both ends map to root atoms that are the same query atom
            // or are bonded in the query; for example, with query atoms 0 and 1 bonded and target
            // atoms 3 and 8 in their groups, bond 3-8 is kept.
            if (ai1 > -1 && ai2 > -1 && (ai1 == ai2 || bt.getBondIndex(ai1, ai2) > -1)) {
                bonds.add(i);
            }
        }
        return bonds;
    }


    /**
     * Calculates the conflicting hit pairs of the R-nodes: two node hits are conflicting
     * if their atoms overlap or their stereo directions do not match.
     */
    public void calculateConflicts() {
        // Pair arrays are sized by candidate count but filled only over real hits, so any extra
        // candidate positions stay conflict-free.
        conflicts = new boolean[nodeCount][nodeCount][][];
        nodeMultiple = new boolean[query.getMaxRGroupId() + 1];
        for (int i = 0; i < nodeCount; ++i) {
            nodes[i].hasConflict = false;
            // Any node of a group having several candidates marks the whole group, which
            // checkGroupOccurrences uses when the occurrence test fails.
            nodeMultiple[nodes[i].rGroupNo - 1] |= nodes[i].getCandidateCount() > 1;
        }

        for (int i = 0; i < nodeCount - 1; ++i) {
            RgNode rg1 = nodes[i];
            for (int j = i + 1; j < nodeCount; ++j) {
                RgNode rg2 = nodes[j];
                conflicts[i][j] = new boolean[rg1.getCandidateCount()][rg2.getCandidateCount()];
                int hitRg1Count = rg1.getHitCount();
                for (int iRg1Hit = 0; iRg1Hit < hitRg1Count; ++iRg1Hit) {
                    int[][] groupHit = rg1.getHit(iRg1Hit).searchHit.getGroupHit();
                    int hitRg2Count = rg2.getHitCount();
                    for (int iRg2Hit = 0; iRg2Hit < hitRg2Count; ++iRg2Hit) {
                        if (RgSearchUtil.areConflictingHits(groupHit, rg2.getHit(iRg2Hit).searchHit.getGroupHit())
                                || !nodeHitsStereoMatch(rg1, iRg1Hit, rg2, iRg2Hit)) {
                            conflicts[i][j][iRg1Hit][iRg2Hit] = true;
                            rg1.hasConflict = true;
                            rg2.hasConflict = true;
                        }
                    }
                }
            }
        }
        for (RgNode rg : nodes) {
            // A node none of whose hits clash with another node, and which has a choice, loses its
            // empty option and must take a real hit.
            if (!rg.hasConflict && rg.getCandidateCount() > 1) rg.removeDummyHit();
        }

    }

    private void collectNodeHits(Hashtable<String, Boolean> stereoList, SearchHit hitRoot) throws SearchException {
        // Set first, so a later findNext on the same root hit resumes the enumeration instead of
        // calling this again.
        newRootHit = true;
        for (int i = 0; i < nodeCount; i++) {
            RgNode n = nodes[i];
            if (query.getRgroups()[n.rGroupNo - 1] == null) {
                throw new UnsupportedQueryException("Undefined R-group: R" + n.rGroupNo);
            }
            int[][] groupHit = getAttachmentAtomHits(hitRoot, n);
            collectNodeMemberHits(hitRoot, stereoList, n, groupHit);
        }
    }

    private int[][] getAttachmentAtomHits(SearchHit hitRoot, RgNode rgnode) throws SearchException {
        int[][] attachmentAtomHits = new int[rgnode.attachmentCount][];
        for (int i = 0; i < rgnode.attachmentCount; ++i) {
            // A positive id names a root atom, a negative id refers to another node, and zero
            // means the attachment point was never assigned.
            int attachmentId = rgnode.attachmentIds[i];
            if (attachmentId > 0) {
                int attachmentAtom = RgSearchUtil.getAtomIndexFromID(query.getRoot(), attachmentId);
                // The root hit's array is cloned, so the returned list is a separate array.
                attachmentAtomHits[i] = hitRoot.getGroupHit()[attachmentAtom].clone();
            }
            else {
                if (attachmentId < 0) {
                    // Kept as a one-element negative marker; collectNodeMemberHits then accepts
                    // any outer atom for this attachment.
                    attachmentAtomHits[i] = new int[]{attachmentId};
                }
                else {
                    throw new SearchException(i == 0 ? "Primary attachment point not set." : "Secondary attachment point not set.");
                }
            }
        }
        return attachmentAtomHits;
    }

    private void collectNodeMemberHits(SearchHit hitRoot, Hashtable<String, Boolean> stereoList, RgNode rgnode, int[][] attachmentAtomHits) throws SearchException {
        assert(attachmentAtomHits.length == rgnode.attachmentCount);
        List<RgMember> members = query.getRgroups()[rgnode.rGroupNo - 1].members;
        BondTable bt = target.getBondTable();
        // Hits from the previous root hit are dropped; each member hit is checked again against
        // the current root hit.
        rgnode.clearHits();
        for (int i = 0; i < members.size(); ++i) {
            RgMember m = members.get(i);
            int hitCount = m.getSingleHits().size();
            for (int j = 0; j < hitCount; ++j) {
                SearchHit hit = m.getSingleHits().get(j);
                int[][] groupHits = m.getGroupHits().get(j).getGroupHit();
                // Member hits overlapping the root hit, or whose stereo directions disagree with
                // the root's, cannot be part of this combination.
                if (RgSearchUtil.areConflictingHits(hitRoot.getGroupHit(), hit.getGroupHit())
                        || (options.getStereoSearchType() != SearchConstants.STEREO_IGNORE && !stereoContains(stereoList, m.getStereoList().get(j)))) {
                    continue;
                }
                RgNodeSearchHit nodeSearchHit =  new RgNodeSearchHit(hit, rgnode.attachmentCount);
                nodeSearchHit.member = m;
                int k = 0;
                for (; k < rgnode.attachmentCount; ++k) {
                    int inner = m.getAttachmentInnerAtomIndexes()[k];
                    int outer = m.getAttachmentOuterAtomIndexes()[k];
                    if (inner == -1 || outer == -1) {
                        throw new SearchException("An attachment point is not connected.");
                    }
                    // The outer atom of a member's attachment must map to exactly one target atom,
                    // since that atom is compared with the root attachment atoms.
                    if (groupHits[outer].length != 1) {
                        throw new SearchException("Invalid group hit for outer atom in R-group member.");
                    }
                    int outerIndex = groupHits[outer][0];
                    // The outer atom must be one of the target atoms matched at the root
                    // attachment atom, unless the attachment links to another node.
                    if (outerIndex >= 0 && (attachmentAtomHits[k][0] < 0 || ArrayTools.contains(attachmentAtomHits[k], outerIndex))) {
                        int ci = getConnectingAtom(outerIndex, groupHits[inner], bt);
                        // Each break leaves k below attachmentCount, which rejects the member hit
                        // as a whole.
                        if (ci < 0) break;
                        int bi = bt.getBondIndex(outerIndex, ci);
                        int bt1 = target.getBond(bi).getType();
                        if (!areMatchingBondTypes(rgnode.bondTypes[k], bt1, options.isExactBondMatching())) {
                            break;
                        }
                        if (options.getStereoSearchType() != SearchConstants.STEREO_IGNORE) {
                            boolean breakIt = false;
                            for (int l = 0; l < rgnode.stereoConstraints.get(k).size(); ++l) {
                                int[] constraint = rgnode.stereoConstraints.get(k).get(l);
                                int[] root_hit_atoms = hitRoot.getSingleHit();
                                // A constraint holds the expected value in slot 0 and three root
                                // atom ids in slots 1 to 3; the connecting atom supplies the
                                // fourth point.
                                int tpr = ci;
                                int tp1 = root_hit_atoms[RgSearchUtil.getAtomIndexFromID(query.getRoot(), constraint[1])];
                                int tp2 = root_hit_atoms[RgSearchUtil.getAtomIndexFromID(query.getRoot(), constraint[2])];
                                int tpl = root_hit_atoms[RgSearchUtil.getAtomIndexFromID(query.getRoot(), constraint[3])];
                                int ct = target.getStereo2(tpr, tp1, tp2, tpl);
                                if (!RgSearchUtil.isMatchingCT(constraint[0], ct, (options.getStereoSearchType() == SearchConstants.STEREO_EXACT))) {
                                    breakIt = true;
                                    break;
                                }
                            }
                            if (breakIt) break;
                        }
                        // The connecting atom, outer atom and bond are recorded per attachment for
                        // later conflict marking, bond tracking and chirality lookup.
                        nodeSearchHit.connectingAtoms[k] = ci;
                        nodeSearchHit.outerAtoms[k] = outerIndex;
                        nodeSearchHit.bondIndexes[k] = bi;
                    }
                    else {
                        break;
                    }
                }
                // every attachment point matched
                if (k == rgnode.attachmentCount) {
                    rgnode.addHit(nodeSearchHit);
                }
            }
        }

        // The dummy hit is appended after the real hits, so every node keeps an empty option until
        // calculateConflicts or checkNodesHaveHits removes it.
        rgnode.addHit(RgNodeSearchHit.DUMMY_HIT);
    }

    /**
     *
     * @param outerIndex index of the found outer atom of the attachment bond
     * @param groupHit the hit list at the inner atom of the attachment bond
     * @return the index of the connecting atom if exists or -1
     */
    static int getConnectingAtom(int outerIndex, int[] groupHit, BondTable bt) {
        // Indexes outside the bond table are skipped. For example, with outer 5 and groupHit {9,
        // 2}, where only 5-2 is a bond, the result is 2; the first bonded entry wins.
        int last = bt.getAtomCount() - 1;
        if (outerIndex < 0 || outerIndex > last) return -1;
        for (int index : groupHit) {
            if (index < 0 || index > last) continue;
            if (bt.getBondIndex(outerIndex, index) >= 0) return index;
        }
        return -1;
    }

    private boolean checkSCounts(int[] root_hit_atoms, boolean calculate, ArrayList<MolAtom> forbiddenAtoms) {
        // Slot i of the s-count array belongs to root atom id i + 1, and a zero value means no
        // limit.
        for(int i = 0; i < query.getSCounts().length && !calculate; ++i) {
            int sVal = query.getSCounts()[i];
            if (sVal != 0) {
                int atomIndex = root_hit_atoms[RgSearchUtil.getAtomIndexFromID(query.getRoot(), i+1)];
                MolAtom atom = target.getAtom(atomIndex);
                int count = 0;
                for (int j = 0; j < atom.getBondCount(); ++j) {
                    MolAtom atom2 = atom.getLigand(j);
                    // Hydrogens are not counted, so implicit or explicit H does not change the
                    // count.
                    if (atom2.getAtno() == 1) {
                        continue;
                    }
                    // Connecting atoms of chosen node hits belong to substituents and are left
                    // out. With sVal 2 and heavy neighbours C1, C2, where C2 is a connecting atom,
                    // the count is 1 and the check fails.
                    if (!forbiddenAtoms.contains(atom2)) {
                        ++count;
                    }
                }
                if (sVal != count) return false;
            }
        }
        return true;
    }

    private boolean checkAttachmentLigands(SearchHit root_hit) {
        for (int i = 0; i < nodeCount; ++i) {
            RgNode node = nodes[i];
            // Only groups with an attachment condition require their root neighbours to have no
            // bonds outside the hit.
            if (query.getRgroups()[node.rGroupNo - 1].hasAttachmentCondition()) {
                MolAtom rootAtom = query.getQuery().getAtom(node.index);
                for (int j = 0; j < rootAtom.getBondCount(); ++j) {
                    int queryLigand = query.getQuery().indexOf(rootAtom.getLigand(j));
                    int rootLigand = query.getQuery2RootMap()[queryLigand];
                    // A negative map value means the query neighbour is not a root atom, so there
                    // are no root hits to check for it.
                    if (rootLigand >= 0) {
                        int[] ligandHits = root_hit.getGroupHit()[rootLigand];
                        for (int ligandHit : ligandHits) {
                            if (!checkAtomBondsInHit(ligandHit)) return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Every non-hydrogen bond of the atom must lie in targetBondIndexes, that is, inside the root
     * hit or on a chosen attachment bond.
     */
    private boolean checkAtomBondsInHit(int atomIndex) {
        MolAtom atom = target.getAtom(atomIndex);
        for (int j = 0; j < atom.getBondCount(); ++j) {
            if (atom.getLigand(j).getAtno() == 1) continue;
            int bondIndex = target.indexOf(atom.getBond(j));
            if (!targetBondIndexes.contains(bondIndex)) return false;
        }
        return true;
    }

    /**
     * Checks if chiralities are the same in hitTable between query and target.
     * @param rootStereoList Hashtable of stereo flags and values for chiral centers collected from the
     *                       whole molecule (weak ones like 'rel' and 'rac' and strong ones like '&' and '|').
     * @param root_hit_atoms The hit fragment.
     * @return True if the hit fragment matches the stereo constraints. A hit fragment that does not match
     * the stereo constraints cannot make up an entire hit solution (if constraints are belived).
     */
    private boolean checkStereoMatch(Hashtable<String, Boolean> rootStereoList, int[] root_hit_atoms) {
        // Collects a match flag for each stereo group key while the chirality entries are checked,
        // so all centers of one group must agree.
        Hashtable<String, Boolean> ht = new Hashtable<String, Boolean>();
        for(int i = 0; i < query.getChirality().size(); ++i) {
            if (!checkChirality(root_hit_atoms, ht, i)) {
                return false;
            }
        }
        // the collected flags must agree with the root's stereo directions
        if (!stereoContains(ht, rootStereoList)) {
            return false;
        }

        // Each chosen real node hit must also agree with the collected flags, through the stereo
        // directions stored for its member hit.
        for (int i = 0; i < nodeCount; ++i) {
            RgNode node = nodes[i];
            if (nodeHitIndexes[i] < node.getHitCount()) {
                RgNodeSearchHit hit = node.getHit(nodeHitIndexes[i]);
                int[] nodeAtomIndexes = hit.searchHit.getSingleHit();
                RgMember member = hit.member;
                // Finds which of the member's hits this is, since member stereo lists are parallel
                // to the member's hits.
                int nodeIndex = RgSearchUtil.getIndexIn2DArray(nodeAtomIndexes, member.getSingleHitArrays());
                if (!stereoContains(ht, member.getStereoList().get(nodeIndex))) return false;
            }
        }
        return true;
    }

    private boolean checkChirality(int[] rootAtomIndexes, Hashtable<String, Boolean> ht, int i) {
        // Entry layout as used here: slot 0 holds the center's root atom id, slots 1 to 4 the
        // neighbour ids, slots 5 to 7 feed compareChiralities, slot 8 the stereo group type and
        // slot 9 the group number.
        int[] chirality = query.getChirality().get(i);
        int rootAtomIndex = RgSearchUtil.getAtomIndexFromID(query.getRoot(), chirality[0]);
        int targetAtomIndex = rootAtomIndexes[rootAtomIndex];
        MolAtom atomTarget = target.getAtom(targetAtomIndex);
        int type = chirality[8];
        int targetType = atomTarget.getStereoGroupType();
        // An ungrouped target center counts as type 1 when the target, or the options, declare
        // absolute stereo.
        if (targetType == 0 && (options.isTargetAbsoluteStereo() || target.isAbsStereo())) {
            targetType = 1;
        }
        // Query type 1 needs target type 1, type 2 also accepts target type 1, and other
        // mismatches pass through; for example, query 2 with target 3 fails, and query 3 with
        // target 0 goes on.
        if (type != targetType){
            if (type == 1) {
                return false;
            } else if (type == 2 && targetType != 1){
                return false;
            }
        }
        int[] neighbours = new int[4];
        for (int j = 0; j < 4; ++j) {
            int id = chirality[j+1];
            // Integer.MAX_VALUE is passed to the parity calculation unchanged.
            if (id == Integer.MAX_VALUE) neighbours[j] = id;
            else if (id > 0) {
                neighbours[j] = rootAtomIndexes[RgSearchUtil.getAtomIndexFromID(query.getRoot(), id)];
            }
            else {
                // A non-positive id points to node -id, and subtracting 1000 selects its second
                // attachment; for example, -1002 gives node 2, connecting atom 1.
                int ai = 0;
                if (id <= -1000) {
                    ai = 1;
                    id = id + 1000;
                }
                // A neighbour that comes from a node with no real hit leaves this center
                // unchecked.
                if (nodeHitIndexes[-id] == nodes[-id].getHitCount()) return true;
                neighbours[j] = nodes[-id].getHit(nodeHitIndexes[-id]).connectingAtoms[ai];
            }
        }
        // The parity of the mapped neighbour order is compared with the target atom's local parity
        // through compareChiralities.
        int rootParity = MolAtom.paritySign(neighbours[0], neighbours[1], neighbours[2], neighbours[3]);
        int targetParity = this.target.getLocalParity(targetAtomIndex);
        int targetStereoType = getAtomStereo(target.getAtom(targetAtomIndex), targetParity);
        int res = RgSearchUtil.compareChiralities(chirality[5], targetParity, chirality[6], rootParity, chirality[7], targetStereoType, options.getStereoSearchType() != SearchConstants.STEREO_IGNORE);
        // both factor in root and target chiral values unsupported
        if (res == 2) {
            return true;
        }
        if (res == 0) {
            return false;
        }
        // both is supported
        if (type == 1) {
            if (res != 1) {
                return false;
            }
        }
        else {
            String key;
            switch (type) {
                case 2: key = "|"; break;
                case 3: key = "&"; break;
                case 0: default: key = "rel";
            }
            // Numbered groups get their own key, such as "&" followed by the group number, while
            // all type 0 centers share "rel".
            if (type != 0) key += chirality[9];
            boolean chiralMatch = res == 1;
            Object oldVal = ht.put(key, chiralMatch);
            // A second center under the same key with the opposite match flag breaks the group's
            // consistency; for example, one matching and one inverted center in the same & group
            // fail.
            if (oldVal != null && !oldVal.equals(chiralMatch)) {
                return false;
            }
        }
        return true;
    }

    private boolean checkGroupOccurrences(int[] hitNumbers, boolean[] nodeMultiple) {
        boolean[] groupIDsValid = new boolean[hitNumbers.length];
        for (int i = 0; i < hitNumbers.length; ++i) {
            int hitNo = hitNumbers[i];
            RgGroup rGroup = query.getRgroups()[i];
            if (rGroup != null) {
                String definition = rGroup.getDefinition();
                if ("".equals(definition)) {
                    // A group with an empty definition passes whatever its hit count is.
                    groupIDsValid[i] = true;
                }
                else {
                    OccurenceParser oParser = new OccurenceParser();
                    // Otherwise the occurrence string decides whether the number of nodes with a
                    // real hit is allowed.
                    oParser.setOccurenceString(definition);
                    if (oParser.test(hitNo)) {
                        groupIDsValid[i] = true;
                    }
                }
            }
        }
        for (int i = 0; i < groupIDsValid.length; ++i) {
            if (!groupIDsValid[i]) {
                RgGroup rGroup = query.getRgroups()[i];
                if (rGroup != null) {
                    boolean childHasHit = false;
                    for (int j = 0; j < query.getRgroups().length; ++j) {
                        RgGroup rGroup2 = query.getRgroups()[j];
                        // A failing group is rejected if any group naming it as parent passes its
                        // own test.
                        if (rGroup2 != null && rGroup2.getParentId() == i + 1) {
                            childHasHit = true;
                            if (groupIDsValid[j]) return false;
                        }
                    }
                    int parentId = rGroup.getParentId();
                    // A failing group with no such child and no parent is rejected outright.
                    if (!childHasHit && parentId == 0) return false;

                    // Even with a parent, a failing group is rejected when one of its nodes had
                    // more than one candidate.
                    if (nodeMultiple[i]) return false;
                }
            }
        }
        return true;
    }



    /**
     * @return true if every stereo group of the MustBeIn map that is also in the Contains map has the same direction
     * there (a group missing from either map does not conflict), false otherwise.
     */
    private boolean stereoContains(Hashtable<String, Boolean> mustBeIn, Hashtable<String, Boolean> contains) {
        for (String key : mustBeIn.keySet()) {
            Boolean value = contains.get(key);
            // A key missing from the second map yields null and is not counted as a mismatch.
            if (value != null && !value.equals(mustBeIn.get(key))) return false;
        }
        return true;
    }


    /**
     * Checks whether all atoms in the target molecule are covered by the hit fragments.
     *
     *
     * @param nodes         Array of the R-nodes.
     * @param nodeHitIndexes The IDs of the hits represented an array of the size of R-nodes.
     * @param root_hit      The root's hit solution.
     * @return true if all atoms are covered, false otherwise.
     */
    private boolean checkAllAtomsCovered(RgNode[] nodes, int[] nodeHitIndexes, SearchHit root_hit) {
        Set<Integer> atomLists = new HashSet<Integer>();
        int[][] groupHit = root_hit.getGroupHit();
        for (int[] hitList : groupHit) {
            // Root hit entries may be negative; that does no harm, because only indexes 0 to
            // atomCount - 1 are looked up below.
            atomLists.addAll(Ints.asList(hitList));
        }
        for (int j = 0; j < nodes.length; ++j) {
            RgNode node = nodes[j];
            // A node at index getHitCount has no real hit and covers no atoms.
            if (nodeHitIndexes[j] == node.getHitCount()) continue;
            int[][] groupHit2 = node.getHit(nodeHitIndexes[j]).searchHit.getGroupHit();
            for (int[] hitList : groupHit2) {
                atomLists.addAll(Ints.asList(hitList));
            }
        }
        int atomCount = target.getAtomCount();
        for(int i = 0; i < atomCount; ++i) {
            // Hydrogens do not need to be covered; every other target atom must be.
            if (target.getAtom(i).getAtno() != 1) {
                if (!atomLists.contains(i)) return false;
            }
        }
        return true;
    }

    private void markStereoConflicts(int[] rootHit) {
        // For every hit of every node, reverse constraints name a second node (constraint[3] - 1)
        // and one of its attachments (constraint[4]). Each hit pair of the two nodes that fails
        // the stereo value is marked as a conflict.
        if (options.getStereoSearchType() == SearchConstants.STEREO_IGNORE) return;
        for (int i = 0; i < nodes.length; ++i) {
            RgNode node = nodes[i];
            int hitCount = node.getHitCount();
            for (int hitIndex = 0; hitIndex < hitCount; ++hitIndex) {
                for (int j = 0; j < node.attachmentCount; ++j) {
                    for (int k = 0; k < node.reverseStereoConstraints.get(j).size(); ++k) {
                        int[] constraint = node.reverseStereoConstraints.get(j).get(k);
                        int tpr = node.getHit(hitIndex).connectingAtoms[j];
                        int tp1 = rootHit[RgSearchUtil.getAtomIndexFromID(query.getRoot(), constraint[1])];
                        int tp2 = rootHit[RgSearchUtil.getAtomIndexFromID(query.getRoot(), constraint[2])];
                        int tpl = constraint[3] - 1;
                        RgNode tplForNode = nodes[tpl];
                        int tplForHitCount = tplForNode.getHitCount();
                        for (int l = 0; l < tplForHitCount; ++l) {
                            int pos = constraint[4];
                            int tpl2 = tplForNode.getHit(l).connectingAtoms[pos];
                            int ct = target.getStereo2(tpr, tp1, tp2, tpl2);
                            if (!RgSearchUtil.isMatchingCT(constraint[0], ct, options.getStereoSearchType() == SearchConstants.STEREO_EXACT)) {
                                // The pair is stored with the smaller node index first, to stay in
                                // the upper triangle; a constraint naming its own node records
                                // nothing.
                                if (i < tpl) {
                                    conflicts[i][tpl][hitIndex][l] = true;
                                } else if (tpl < i) {
                                    conflicts[tpl][i][l][hitIndex] = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A negative attachment id links node i to node -id - 1 through one shared bond. Two hits fit
     * only if each one's connecting atom is the other's outer atom, so node 0 with connecting 4
     * and outer 7 needs node 1 to have connecting 7 and outer 4.
     */
    private void markDummyConflicts() {
        for (int i = 0; i < nodes.length; ++i) {
            RgNode node = nodes[i];
            for (int j = 0; j < node.attachmentCount; ++j) {
                if (node.attachmentIds[j] < 0) {
                    int otherIndex = -node.attachmentIds[j] - 1;
                    RgNode otherNode = nodes[otherIndex];
                    // Only pairs with i below otherIndex are handled, so each link is checked once
                    // and written into the upper triangle.
                    if (otherIndex <= i) continue;
                    int hitNodeCount = node.getHitCount();
                    for(int nodeH = 0; nodeH < hitNodeCount; ++nodeH) {
                        RgNodeSearchHit hit = node.getHit(nodeH);
                        int connecting1 = hit.connectingAtoms[j];
                        int outer1 = hit.outerAtoms[j];
                        for (int k = 0; k < otherNode.attachmentCount; ++k) {
                            if (-otherNode.attachmentIds[k] - 1 == i) {
                                int otherHitCount = otherNode.getHitCount();
                                for (int otherH = 0; otherH < otherHitCount; ++otherH) {
                                    RgNodeSearchHit otherHit = otherNode.getHit(otherH);
                                    int connecting2 = otherHit.connectingAtoms[k];
                                    int outer2 = otherHit.outerAtoms[k];
                                    if (connecting1 != outer2 || outer1 != connecting2) {
                                        conflicts[i][otherIndex][nodeH][otherH] = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Two node hits are compatible when their members' stereo lists give no opposite value for a
     * shared group key.
     */
    private boolean nodeHitsStereoMatch(RgNode rg1, int iRg1Hit, RgNode rg2, int iRg2Hit) {
        if (options.getStereoSearchType() == SearchConstants.STEREO_IGNORE) return true;
        int[] atomIndexes1 = rg1.getHit(iRg1Hit).searchHit.getSingleHit();
        RgMember member1 = rg1.getHit(iRg1Hit).member;
        int index1 = RgSearchUtil.getIndexIn2DArray(atomIndexes1, member1.getSingleHitArrays());
        Hashtable<String, Boolean> stereoList1 = member1.getStereoList().get(index1);
        int[] atomIndexes2 = rg2.getHit(iRg2Hit).searchHit.getSingleHit();
        RgMember member2 = rg2.getHit(iRg2Hit).member;
        int index2 = RgSearchUtil.getIndexIn2DArray(atomIndexes2, member2.getSingleHitArrays());
        Hashtable<String, Boolean> stereoList2 = member2.getStereoList().get(index2);

        return stereoContains(stereoList1, stereoList2);
    }

    /**
     * Exact matching needs equal types; otherwise query type 0 accepts any bond, types 5, 6 and 7
     * each accept two target types, and any other type needs equality.
     */
    protected static boolean areMatchingBondTypes(int queryBondType, int targetBondType, boolean exact) {
        if (exact) {
            return targetBondType == queryBondType;
        }
        else if (queryBondType == 0) {
            return true;
        }
        else {
            switch (queryBondType) {
                case 5:
                    return(targetBondType == 1 || targetBondType == 2);
                case 6:
                    return(targetBondType == 1 || targetBondType == 4);
                case 7:
                    return(targetBondType == 2 || targetBondType == 4);
                default:
                    return(queryBondType == targetBondType);
            }
        }
    }

    /**
     * Local parities 1, 2, 5 and 6 map to 32; parity 3 maps to 64 only if some bond of the atom is
     * wavy, and to 0 otherwise; every other parity maps to 0.
     */
    public static int getAtomStereo(MolAtom atom, int atomLocalParity) {
        switch (atomLocalParity) {
            case 1:
            case 2:
            case 5:
            case 6:
                return 32;
            case 3:
                int ligandIndex, ligandCount = atom.getBondCount();
                for(ligandIndex = 0; ligandIndex < ligandCount; ligandIndex++) {
                    if (atom.getBond(ligandIndex).getStereo1(atom) == MolBond.WAVY) {
                        break;
                    }
                }
                // The loop breaks at the first wavy bond, so reaching ligandCount means the atom
                // has none.
                if (ligandIndex == ligandCount){
                    return 0;
                }
                else {
                    return 64;
                }

            default:
                return 0;
        }
    }

    private void updateTargetWithExplicitH() {
        if (query.hasExplicitH()) {
            // The hydrogenized copy is built once per target and reused;
            // convertImplicitHToExplicit changes the copy, never originalTarget.
            if (explicitHTarget == null) {
                explicitHTarget = originalTarget.cloneMolecule();
                Hydrogenize.convertImplicitHToExplicit(explicitHTarget);
            }
            target = explicitHTarget;
            explicitH = true;
        }
        else {
            // Without explicit H in the query the original molecule is searched directly, so no
            // index conversion is needed.
            target = originalTarget;
            explicitH = false;
        }
    }

    private Hashtable<String, Boolean> getStereoDirections(SimpleSearcher searcher, int[] atomIndexes) {
        // Stereo directions come from BaseMolSearch; any other searcher type raises
        // IllegalArgumentException.
        if (searcher instanceof BaseMolSearch) return ((BaseMolSearch) searcher).getStereoMatchingDirections(atomIndexes);
        throw new IllegalArgumentException("Getting stereo matching directions is not implemented for " + searcher.getClass().getName());
    }
}
