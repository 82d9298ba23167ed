/*
 * Refines structure search so that query atoms inside component (mixture) or polymer S-groups map
 * only to target atoms in compatible S-groups. prepare builds, for each side, a per-atom list of
 * relevant S-group indexes (every child S-group listed before its ancestors) and each S-group's
 * component number, plus a query-by-target cache of pair results; it must run before any lookup,
 * and setQuery or setTarget only mark a side stale. compareAtoms checks one atom pair against
 * these lists, while compareHit checks a newly added pair against all earlier pairs of a partial
 * hit for consistent S-group sharing and component order. Polymer crossing and hit checks go to
 * the searcher's polymer matcher when one is present.
 */
package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.enumeration.bracket.MixtureUtil;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.bracket.MixtureSearchUtil;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;

/**
 * A Comparator to be used with Component and Polymer SGroup structure search.
 *
 *@see     beldetia.struc.Molecule
 *@see		MoleculeGraph
 */
public class BracketComparator extends MolComparator {
    /**
     * Per query atom (graph-union index), the indexes of relevant S-groups containing it, children
     * before ancestors; built by initSgroupData.
     */
    protected int[][] qSgInd = null;
    private boolean queryReady = false;
    /**
     * Component number of each query S-group, indexed like the molecule's S-groups.
     */
    protected int[] qSgCom = null;
    protected int[][] tSgInd = null;
    private boolean targetReady = false;
    protected int[] tSgCom = null;
    /**
     * Cache indexed [query S-group][target S-group]: -1 not yet computed, 1 matching, 0 not
     * matching; reset whenever either side changes, since each entry depends on both.
     */
    private int[][] pairResults = null;
    private boolean mixMatching = false;
    private boolean polymerMatching = false;
    /**
     * S-group types that get indexed, filled from the enabled mixture and polymer options.
     */
    IntVector relevantTypes = null;

    /**
     * Stores both matching options in the fields and reports whether the query has an S-group of
     * an enabled kind; with polymer matching off, a query holding only polymer S-groups gives
     * false.
     */
    boolean needsSgroupMatching(Molecule query, StructureSearch searcher) {
        mixMatching = searcher.getSearchOptions().isMixSgroupMatching();
        polymerMatching = searcher.getSearchOptions().isPolymerMatching();
        return mixMatching && MixtureUtil.hasComponentSgroup(query)
                || polymerMatching && PolymerUtil.hasPolymerSgroup(query);
    }

    /**
     * A query without component or polymer S-groups still gives MAYBE_USEFUL, whereas a target
     * without them gives NOT_USEFUL.
     */
    public int isUsefulForQuery() {
        if (MixtureUtil.hasComponentSgroup(query)
                || PolymerUtil.hasPolymerSgroup(query)) {
            return USEFUL;
        } else {
            return MAYBE_USEFUL;
        }
    }

    public int isUsefulForTarget() {
        if (MixtureUtil.hasComponentSgroup(target)
                || PolymerUtil.hasPolymerSgroup(target)) {
            return USEFUL;
        } else {
            return NOT_USEFUL;
        }
    }

    /**
     * Only marks the query side stale; its lists are rebuilt lazily by prepare on the next
     * comparison.
     */
    public void setQuery(Molecule query) {
        super.setQuery(query);
        queryReady = false;
    }

    public void setTarget(Molecule target) {
        super.setTarget(target);
        targetReady = false;
    }

    /**
     * A stale side forces re-reading the options and reallocating pairResults filled with -1,
     * because cached results refer to both sides' S-group indexes; afterwards only the stale
     * side's lists are rebuilt.
     */
    final void prepare() {
        if (!queryReady || !targetReady) {
            mixMatching = searcher.getSearchOptions().isMixSgroupMatching();
            polymerMatching = searcher.getSearchOptions().isPolymerMatching();

            relevantTypes = new IntVector();
            if (mixMatching) {
                MixtureUtil.getRelevantTypes(relevantTypes);
            }
            if (polymerMatching) {
                PolymerUtil.getRelevantTypes(relevantTypes);
            }
            pairResults = new int[query.getSgroupCount()][target.getSgroupCount()];
            for (int i = 0; i < pairResults.length; i++) {
                pairResults[i] = ArrayTools.createArray(pairResults[i].length, -1);
            }
        }
        if (!queryReady) {
            qSgInd = initSgroupData(query, qSgInd, relevantTypes);
            qSgCom = computeComponentNums(query, qSgCom);
            queryReady = true;
        }
        if (!targetReady) {
            tSgInd = initSgroupData(target, tSgInd, relevantTypes);
            tSgCom = computeComponentNums(target, tSgCom);
            targetReady = true;
        }
    }

    /**
     * Returns a fresh array holding MixtureUtil's component number for each S-group of mol.
     */
    private int[] computeComponentNums(Molecule mol, int[] res) {
        int sgCnt = mol.getSgroupCount();
        res = new int[sgCnt];
        for (int sgIdx = 0; sgIdx < sgCnt; sgIdx++) {
            res[sgIdx] = MixtureUtil.getComponentNum(mol.getSgroup(sgIdx));
        }
        return res;
    }

    /**
         * 
* @param mol structure
    * @param base - previous Array
    * @return an matrix of int[atomCount][mixtureSgroupCount], which contains
         * the indexes of Sgroups to which each atom children
     */
    public static int[][] initSgroupData(Molecule mol, int[][] base, IntVector relevantTypes) {
        // Every S-group not yet marked done goes through setAtomsSgData, which recurses into
        // children first, so each atom's list gets child indexes before enclosing ones; atoms in
        // no relevant S-group get an empty array.
        int sgroupCount = mol.getSgroupCount();
        int gSize = mol.getGraphUnion().getAtomCount();
        boolean[] done = new boolean[sgroupCount];
        IntVector[] sgroups = new IntVector[gSize];
        for (int i = 0; i < gSize; i++) {
            sgroups[i] = new IntVector();
        }

        for (int j = 0; j < sgroupCount; j++) {
            if (!done[j]) {
                setAtomsSgData(mol.getSgroup(j), sgroups, mol, done, relevantTypes);
            }
        }
        int[][] res = new int[gSize][];
        for (int j = 0; j < gSize; j++) {
            res[j] = sgroups[j].toArray();
        }
        return res;
    }

    /**
     * Resolves sg to its index by identity and throws IllegalArgumentException if the molecule
     * does not own it; done keeps an S-group from being added twice when reached both from the
     * outer loop and as a child.
     */
    private static void setAtomsSgData(Sgroup sg, IntVector[] sgroups, Molecule mol, boolean[] done, IntVector relevantTypes) {
        int n = -1;
        for (int j = 0; j < mol.getSgroupCount(); j++) {
            if (mol.getSgroup(j) == sg) {
                n = j;
                break;
            }
        }
        if (n == -1) {
            throw new IllegalArgumentException("Bad sgroup structure.");
        }
        if (done[n]) {
            return;
        }
        done[n] = true;
        // Children are handled before this S-group appends its own index, which fixes the
        // child-before-ancestor order; they are visited even when this S-group's own type is not
        // relevant.
        for (int j = 0; j < sg.getChildSgroupCount(); j++) {
            setAtomsSgData(sg.getChildSgroup(j), sgroups, mol, done, relevantTypes);
        }
        if (!relevantTypes.contains(sg.getType())) { // only components or only enabled polymer types will be processed
            return;
        }
        for (int j = 0; j < sg.getAtomCount(); j++) {
            sgroups[mol.indexOf(sg.getAtom(j))].add(n);
        }
    }

    /**
     * Accepts the pair when either atom has no original or neighbour mapping. Otherwise the lists
     * are compared position by position from the innermost end: query [3,1] against target [5,2,0]
     * checks (3,5) then (1,2), leaving target S-group 0 unchecked unless the search is a duplicate
     * search, which needs equal lengths.
     */
    public boolean compareAtoms(int qAtomIdx, int tAtomIdx) {
        prepare();

        int qA = mapQueryAtom(qAtomIdx);
        int tA = mapTargetAtom(tAtomIdx);
        if (qA == -1 || tA == -1) {
            return true;
        }

        int[] qSg = qSgInd[qA];
        int[] tSg = tSgInd[tA];
        if (qSg.length > tSg.length) {
            return false;
        }
        // duplicate search: the target atom is in no more S-groups than the query atom
        if (qSg.length < tSg.length && searcher.getSearchOptions().getSearchType() == SearchConstants.DUPLICATE) {
            return false;
        }

        boolean r = true;
        int j;
        for (j = 0; j < qSg.length && r; j++) {
            int qIdx = qSg[j];
            int tIdx = tSg[j];
            if (pairResults[qIdx][tIdx] == 1) {
                continue;
            }
            // An unknown pair is evaluated once by the matcher for the query S-group's kind and
            // then vetoed if its attached data S-groups do not match; a query S-group of neither
            // kind keeps -1, which counts as a match and is recomputed next time.
            if (pairResults[qIdx][tIdx] == -1) {
                Sgroup qSgroup = query.getSgroup(qIdx);
                Sgroup tSgroup = target.getSgroup(tIdx);

                if (PolymerUtil.isPolymerSgroup(qSgroup)) {
                    pairResults[qIdx][tIdx] = PolymerMatcher.areMatching(qSgroup, tSgroup, searcher.getSearchOptions()) ? 1 : 0;
                } else if (MixtureUtil.isMixForSgroup(qSgroup)) {
                    pairResults[qIdx][tIdx] = MixtureSearchUtil.areMatching(qSgroup, tSgroup, qSgCom[qIdx], tSgCom[tIdx]) ? 1 : 0;
                }
                // run data sgroup matching over result
                if (pairResults[qIdx][tIdx] == 1 && !matchDataSgroups(qSgroup, tSgroup)) {
                    pairResults[qIdx][tIdx] = 0;
                }
            }
            r = (pairResults[qIdx][tIdx] != 0);
        }
        // After the loop j is one past the failing position, so every pair compared in this call,
        // the failing one included, is cached as 0.
        if (!r) {
            for (int i = 0; i <= j - 1; i++) {
                pairResults[qSg[i]][tSg[i]] = 0;
            }
        }
        if (searcher.polymerMatcher != null) {
            r &= searcher.polymerMatcher.compareCrossings(qA, tA);
        }
        return r;
    }

    /**
     * Collects only the direct DataSgroup children of each bracket S-group and matches the two
     * sets as a whole with the checker for the attached-data option; ignore mode accepts without
     * collecting.
     */
    private boolean matchDataSgroups(Sgroup qSgroup, Sgroup tSgroup) {
        int mode = searcher.getSearchOptions().getAttachedDataMatch();
        if (mode == SearchConstants.ATTACHED_DATA_MATCH_IGNORE) {
            return true;
        }

        ArrayList<DataSgroup> queryDataSgroups = new ArrayList<DataSgroup>();
        ArrayList<DataSgroup> targetDataSgroups  = new ArrayList<DataSgroup>();

        for (int i = 0; i < qSgroup.getChildSgroupCount(); ++i) {
            Sgroup childSgroup = qSgroup.getChildSgroup(i);
            if (childSgroup instanceof DataSgroup) {
                queryDataSgroups.add((DataSgroup)childSgroup);
            }
        }
        for (int i = 0; i < tSgroup.getChildSgroupCount(); ++i) {
            Sgroup childSgroup = tSgroup.getChildSgroup(i);
            if (childSgroup instanceof DataSgroup) {
                targetDataSgroups.add((DataSgroup)childSgroup);
            }
        }

        // the lists for indices can be null here, since there is no query or target atom
        return DataSgroupMatchingUtil.isMatching(null, null,
                               queryDataSgroups, targetDataSgroups,
                               DataSgroupMatchingCheckerFactory.getChecker(mode),
                               null);
    }

    /**
     * Falls back to the original neighbour when the search atom has no original atom; -1 means
     * neither exists.
     */
    private int mapTargetAtom(int src) {
        int tA = getOrigTargetAtom(src);
        if (tA == -1) {
            tA = getOrigTargetNeighbour(src);
        }
        return tA;
    }

    private int mapQueryAtom(int src) {
        int qA = getOrigQueryAtom(src);
        if (qA == -1) {
            qA = getOrigQueryNeighbour(src);
        }
        return qA;
    }

    public int getSearchIndOfAtom(int order, boolean query) {
        return (query ? searcher.queryData : searcher).rearrangedToInnerMapper.getIdx(order);
    }

    /**
     * j is the 1-based position of the newest query atom and hitInNaturalOrder holds 1-based
     * target indexes, hence the -1 offsets; each earlier mapped pair (qA, tA) is checked against
     * the new pair (qC, tC).
     */
    public boolean compareHit(int[] hitInNaturalOrder, int j) {
        prepare();

        int qJ = j - 1;
        int tJ = hitInNaturalOrder[j - 1] - 1;
        int qC = mapQueryAtom(qJ);
        int tC = mapTargetAtom(tJ);
        if (qC == -1 || tC == -1) {
            return true;
        }
        // get number of fully matching components, qC and tC both has atom in it

        int qCLen = qSgInd[qC].length;
        int matchingCount = 0;
        for (int k = 0; k < j - 1; k++) {
            int qA = mapQueryAtom(k);
            int tA = mapTargetAtom(hitInNaturalOrder[k] - 1);
            if (tA == -1 || qA == -1) {
                continue;
            }
            int qALen = qSgInd[qA].length;
            if (!checkTailMatch(qA, qC, tA, tC)) {
                return false;
            }

            // Walks the two query lists aligned at their outer ends with offset qCLen - qALen: qA
            // [4,2,0] and qC [7,0] give offset -1, so q=2 pairs 0 with 0, q=1 pairs 2 with 7, and
            // q=0 stops. Target lists are read at the same positions.
            for (int q = qALen - 1 - matchingCount; q >= 0 && qCLen - qALen + q >= 0; q--) {
                int qANum = qSgInd[qA][q];
                int qCNum = qSgInd[qC][qCLen - qALen + q];
                int tANum = tSgInd[tA][q];
                int tCNum = tSgInd[tC][qCLen - qALen + q];
                // An S-group shared by both query atoms must be shared by both target atoms, and
                // separate query S-groups must stay separate in the target.
                if (qANum == qCNum) {
                    if (tANum != tCNum) {
                        return false;
                    } else {
                        matchingCount++;
                    }
                    continue;
                } else {
                    if (tANum == tCNum) {
                        return false;
                    }
                    // When the two differing S-groups sit directly under a shared outer S-group,
                    // their component numbers must keep the same order in the target: query
                    // components 1 and 2 against target components 3 and 2 are rejected.
                    if (q < qALen - 1 && qCLen - qALen + q < qCLen - 1
                            && qSgInd[qA][q + 1] == qSgInd[qC][qCLen - qALen + q + 1]) {

                        int qSgNumA = qSgCom[qANum];
                        int qSgNumB = qSgCom[qCNum];

                        int tSgNumA = tSgCom[tANum];
                        int tSgNumB = tSgCom[tCNum];

                        if (qSgNumA > qSgNumB && tSgNumA < tSgNumB
                                || qSgNumA < qSgNumB && tSgNumA > tSgNumB) {
                            return false;
                        }
                    }
                }
            }
        }

        if (searcher.polymerMatcher == null || searcher.polymerMatcher.checkHit(hitInNaturalOrder, j)) {
            return true;
        }
        return false;
    }

    /**
     * Looks at the target S-groups beyond each query list's length: both target lists no longer
     * than the query's pass, both longer pass only if the first extra S-group is the same for
     * both, and a mixed case fails.
     */
    private boolean checkTailMatch(int qA, int qC, int tA, int tC) {
        int qALen = qSgInd[qA].length;
        int qCLen = qSgInd[qC].length;
        if (tSgInd[tA].length <= qALen && tSgInd[tC].length <= qCLen) {
            return true;
        } else {
            if (tSgInd[tA].length > qALen && tSgInd[tC].length > qCLen) {
                return (tSgInd[tA][qALen] == tSgInd[tC][qCLen]);
            }
            return false;
        }
    }
}
