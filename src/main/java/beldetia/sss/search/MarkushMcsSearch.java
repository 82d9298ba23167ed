/*
 * Adapts the inherited homology substructure search to a lowest-cost partial match, in which a
 * query atom may stay unmatched by mapping to one extra target node appended in initMaps.
 * estimateCost adds the cost of placed atoms to a lower bound for the rest; findNextSNforThisQN
 * prunes with it, and isValidHit accepts only hits strictly cheaper than the best so far.
 * findFirstHit therefore drains every hit, returns the cheapest, and findNextHit steps back
 * through the costlier ones.
 */
package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.molstack.MolStack;

import java.util.ArrayList;
import java.util.Arrays;

public class MarkushMcsSearch extends HomologySGSearch {
    /**
     * Index of the appended node that stands for "not mapped"; initMaps sets it to the last target
     * index, and until then Integer.MAX_VALUE matches no real atom.
     */
    private int extraAtom = Integer.MAX_VALUE;
    /**
     * Cost of the cheapest hit accepted so far; Long.MAX_VALUE lets the first valid hit pass.
     */
    private long bestCost = Long.MAX_VALUE;
    /**
     * Per-target cost cache: -1 marks an entry not yet computed, and null means it is rebuilt on
     * next use.
     */
    private int[] atomCosts = null;

    /**
     * Cost of leaving a query atom on the extra node, and the cap on the bound for each unplaced
     * query atom.
     */
    private final int maxCost = 30;

    private ArrayList<SearchHit> hits = null;
    private int hitIndex = -1;
    private final boolean skipMapCheck = false;
    /**
     * Scales the pruning budget: with 10 query atoms a cost bound must stay below 10 * 30 * 0.3 =
     * 90.
     */
    private final float costFactor = 0.3f;


    public MarkushMcsSearch() {
        mcsMode = true;
    }


    @Override
    protected void reallySetQueryMolStack(final MolStack query) {
        super.reallySetQueryMolStack(query);
    }


    /**
     * Whatever options are passed, the search runs as a substructure search that keeps the query
     * atom order.
     */
    @Override
    public void setSearchOptions(final SearchOptions sOpt) throws SearchException {
        super.setSearchOptions(sOpt);
        searchOptions.setSearchType(SearchConstants.SUBSTRUCTURE);
        searchOptions.setKeepQueryOrder(true);
    }


    @Override
    public SearchHit findFirstHit() throws SearchException {
        stopping = false;
        resetBestCost();
        SearchHit hit = null;
        hits = new ArrayList<SearchHit>();
        while ((hit = super.findNextHit()) != null) {
            hits.add(hit);
        }
        if (hits.size() == 0) {
            return null;
        }
        // Each collected hit was cheaper than the one before, so the last is the cheapest and is
        // returned first.
        hitIndex = hits.size() - 1;
        return hits.get(hitIndex);
    }


    /**
     * Without a prior findFirstHit this defers to the inherited findFirst0; otherwise it moves
     * toward costlier hits and gives null after index 0.
     */
    @Override
    public SearchHit findNextHit() throws SearchException {
        if (hits == null) {
            return findFirst0();
        }
        if (hitIndex > 0) {
            return hits.get(--hitIndex);
        }
        return null;
    }


    /**
     * The column of a homology node or of the extra node stays open so several query atoms can
     * share it; the row is kept when isOtherAtomHomology holds for qNode.
     */
    @Override
    protected void clearRowColumn(final int qNode, final int sNode) {
        final boolean skipCol;
        if (isHomologyNode(sNode) || sNode == extraAtom) {
            skipCol = true;
        } else {
            skipCol = false;
        }
        if (!isOtherAtomHomology(qNode)) {
            searchMap.clearRowExcept(qNode, sNode);
        }
        if (!skipCol) {
            searchMap.clearColumnExcept(qNode, sNode);
        }
    }


    @Override
    protected void initMaps() throws SearchException {
        resetBestCost();
        // Grows the target count by one and takes the new last index as the extra node before the
        // inherited maps are set up.
        strAtoms++;
        extraAtom = strAtoms - 1;
        super.initMaps();
    }


    private void resetBestCost() {
        bestCost = Long.MAX_VALUE;
        atomCosts = null;
    }


    @Override
    protected boolean statCheck() {
        return true;
    }


    @Override
    protected boolean compareNeighbourCounts(final int queryNode, final int targetNode) {
        return true;
    }


    /**
     * The extra node matches every query atom, which is what lets any atom stay unmapped.
     */
    @Override
    protected boolean compareAtoms(final int queryNode, final int targetNode) throws SearchException {
        if (targetNode == extraAtom) {
            return true;
        }
        return super.compareAtoms(queryNode, targetNode);
    }


    @Override
    protected int getUserDefParent(final int node) {
        if (node == extraAtom) {
            return -1;
        }
        return super.getUserDefParent(node);
    }


    @Override
    protected boolean isUnMappableHit(final int targetAtom) {
        if (targetAtom == extraAtom) {
            return true;
        }
        return super.isUnMappableHit(targetAtom);
    }


    /**
     * A query atom may stay unmatched only while its map row still allows the extra node.
     */
    @Override
    public boolean canBeNonMapped(final int queryAtom) {
        return searchMap.getMap(queryAtom, extraAtom);
    }


    /**
     * A candidate whose bound is not below bestCost, or not under the budget, loses its map entry;
     * true is returned either way, and false only when the inherited step finds no candidate.
     */
    @Override
    protected boolean findNextSNforThisQN(final int queryNode) {
        if (super.findNextSNforThisQN(queryNode)) {
            if (!isMappingOk()) {
                searchMap.clearMap(queryNode, idx[queryNode]);
            }
            final long cost = estimateCost();
            if (bestCost > cost && cost < (queryAtomCount * maxCost) * costFactor) {
                return true;
            } else {
                searchMap.clearMap(queryNode, idx[queryNode]);
            }

            return true;
        }
        return false;
    }


    private boolean isMappingOk() {
        return true;
    }


    @Override
    protected boolean isCompatibleIdx(final int ind) {
        if (idx[ind] == extraAtom) {
            return true;
        }
        return super.isCompatibleIdx(ind);
    }


    @Override
    protected boolean canSkipCTChecking(final int queryNode, final int targetNode, final int qAtomIdx, final int sAtomIdx) {
        if (targetNode == extraAtom || qAtomIdx == extraAtom || queryNode == extraAtom || sAtomIdx == extraAtom) {
            return true;
        }
        return super.canSkipCTChecking(queryNode, targetNode, qAtomIdx, sAtomIdx);
    }


    /**
     * Lower bound for the current partial match: placed positions add their target's cost (idx
     * read one-based), the position at depth adds its current target's cost, and each later query
     * atom adds the cheapest target its row still allows, capped at maxCost. E.g. an atom allowed
     * on targets costing 4 and 7 adds 4; one with none adds 30.
     */
    private long estimateCost() {
        long cost = 0;
        for (int i = 0; i < depth; i++) {
            cost += getAtomCost(idx[i] - 1);
        }
        if (depth < queryData.searchGraph.getAtomCount()) {
            cost += getAtomCost(idx[depth]);
        }
        for (int i = depth + 1; i < queryData.searchGraph.getAtomCount(); i++) {

            int min = maxCost;
            for (int t = 0; t < searchGraph.getAtomCount(); t++) {
                if (searchMap.getMap(i, t)) {
                    long c = getAtomCost(t);
                    if (c < min) {
                        min = (int) c;
                    }
                }
            }

            cost += min;
        }

        return cost;

    }


    /**
     * The cost test runs before the inherited check, and a valid hit lowers bestCost, so each
     * later accepted hit is strictly cheaper.
     */
    @Override
    protected boolean isValidHit(final SearchHit hit) throws SearchException {

        long cost = estimateCost();
        if (cost >= bestCost) {
            return false;
        }

        boolean result = super.isValidHit(hit);
        if (result) {
            bestCost = cost;
        }
        return result;
    }


    /**
     * A real target atom costs its supergraph union walk length minus one, found once via
     * origAtomIndexes and cached; the extra node costs maxCost without touching the cache.
     */
    private long getAtomCost(final int targetAtom) {
        if (targetAtom == extraAtom) {
            return maxCost;
        }
        if (atomCosts == null) {
            atomCosts = new int[searchGraph.getAtomCount()];
            Arrays.fill(atomCosts, -1);
        }
        if (atomCosts[targetAtom] == -1) {
            int graphIdx = origAtomIndexes[targetAtom];
            atomCosts[targetAtom] = supergraph.getGraphUnionWalk(graphIdx).length - 1;
        }
        return atomCosts[targetAtom];
    }


    /**
     * Checks that queryNode's neighbours can still be matched around targetNode; if not, clears
     * that map entry and returns true.
     */
    @Override
    protected boolean testNode(final int queryNode, final int targetNode) throws SearchException {
        boolean revert = false;

        if (targetNode == extraAtom) {
            return false;
        }

        int xqIdx = queryData.bondOffsets[queryNode];
        int xtIdx = bondOffsets[targetNode];

        // Packs both degrees into one key, e.g. one query bond against three target bonds gives
        // 1*16+3 = 19; a target with 16 or more bonds goes to the general case via -1.
        int degCombo = 0;
        if (bondCounts[targetNode] < 16) {
            degCombo = queryData.bondCounts[queryNode] * 16 + bondCounts[targetNode];
        } else {
            degCombo = -1;
        }

        switch (degCombo) {
            // With at most eight target bonds, a query atom without bonds leaves the entry
            // untouched.
            case 0*16+0:
            case 0*16+1:
            case 0*16+2:
            case 0*16+3:
            case 0*16+4:
            case 0*16+5:
            case 0*16+6:
            case 0*16+7:
            case 0*16+8:
                return false;
            // A single query bond needs one compatible, mapped target bond, or a query neighbour
            // that can map onto targetNode itself as a homology node.
            case 1*16+1:
                if (!areCompatibleBondsAndMapped(xqIdx, xtIdx)
                        && !canMapTo(queryData.bondToAtoms[xqIdx], targetNode)) {
                    revert = true;
                    searchMap.clearMap(queryNode, targetNode);
                }
                break;
            case 1*16+2:
                if (!areCompatibleBondsAndMapped(xqIdx, xtIdx)
                        && !areCompatibleBondsAndMapped(xqIdx, xtIdx + 1)
                        && !canMapTo(queryData.bondToAtoms[xqIdx], targetNode)) {
                    searchMap.clearMap(queryNode, targetNode);
                    revert = true;
                }
                break;
            case 1*16+3:
                if (!areCompatibleBondsAndMapped(xqIdx, xtIdx)
                        && !areCompatibleBondsAndMapped(xqIdx, xtIdx + 1)
                        && !areCompatibleBondsAndMapped(xqIdx, xtIdx + 2)
                        && !canMapTo(queryData.bondToAtoms[xqIdx], targetNode)) {
                    searchMap.clearMap(queryNode, targetNode);
                    revert = true;
                }
                break;
            case 1*16+4:
                if (!areCompatibleBondsAndMapped(xqIdx, xtIdx)
                        && !areCompatibleBondsAndMapped(xqIdx, xtIdx + 1)
                        && !areCompatibleBondsAndMapped(xqIdx, xtIdx + 2)
                        && !areCompatibleBondsAndMapped(xqIdx, xtIdx + 3)
                        && !canMapTo(queryData.bondToAtoms[xqIdx], targetNode)) {
                    searchMap.clearMap(queryNode, targetNode);
                    revert = true;
                }
                break;
            default:
                /* This is the code portion for t sufficiently large. */
                int i = 0;
                boolean notok = true;
                Arrays.fill(queryData.ind, 0);
                Arrays.fill(usd, 0, usdLength, false);
                boolean found = false;

                while (notok) {
                    if (i >= queryData.bondCounts[queryNode]) {
                        notok = false;
                        continue;
                    }

                    if (queryData.ind[i] < usdLength) {
                        if (canMapTo(queryData.bondToAtoms[xqIdx + i], targetNode)) {
                            queryData.ind[i] = usdLength;
                            found = true;
                        } else {
                            found = false;
                            while ((!found) && (queryData.ind[i] < bondCounts[targetNode])) {
                                found = (!usd[queryData.ind[i]])
                                        && areCompatibleBondsAndMapped(xqIdx + i, xtIdx
                                                + queryData.ind[i])
                                        && (isCompatibleWithTheRest(i, xtIdx,
                                        bondToAtoms[xtIdx + queryData.ind[i]]));
                                queryData.ind[i]++;
                            }
                        }
                        /* Try if mapped to the extra node instead */
                        if (!found && searchMap.getMap(queryData.bondToAtoms[xqIdx + i], extraAtom)) {
                            if (hasAlternativeMatch(queryNode, xqIdx, i, targetNode)) {
                                queryData.ind[i] = usdLength;
                                found = true;
                            }
                        }
                    }
                    // No choice for bond i: reset it, free the previous bond's slot and try its
                    // next one; stepping back past bond 0 means no assignment exists.
                    if (!found) {
                        queryData.ind[i] = 0;
                        i--;
                        if (i >= 0) {
                            usd[queryData.ind[i]] = false;
                            queryData.ind[i]++;
                        } else {
                            searchMap.clearMap(queryNode, targetNode);
                            revert = true;
                            notok = false;
                        }
                    } else {
                        // The scan leaves ind[i] one past the chosen slot, so it is stepped back
                        // before marking that slot used.
                        queryData.ind[i]--;
                        usd[queryData.ind[i]] = true;
                        i++;
                    }
                }
                // notok loop
        }// case

        // Once the entry is gone, the homology matcher of targetNode is told not to match
        // queryNode.
        if (!searchMap.getMap(queryNode, targetNode) && isHomologyNode(targetNode)) {
            homologyMatchers[targetNode].prohibitMatching(queryNode);
        }

        return revert;
    }


    /**
     * True once another bond is off the sentinel slot, or some neighbour can map onto targetAtom
     * as a homology node.
     */
    private boolean hasAlternativeMatch(final int queryIdx, final int xqIdx, final int invalidPair, final int targetAtom) {
        for (int j = 0; j < queryData.bondCounts[queryIdx]; j++) {
            if ((queryData.ind[j] != usdLength - 1) && (j != invalidPair)) {
                return true;
            }
            if (canMapTo(queryData.bondToAtoms[xqIdx + j], targetAtom)) {
                return true;
            }
        }
        return false;
    }


    private boolean canMapTo(final int queryAtom, final int targetAtom) {
        return isHomologyNode(targetAtom) && searchMap.getMap(queryAtom, targetAtom);
    }


    private boolean isMappedToExtra(final int queryAtom) {
        return searchMap.getMap(queryAtom, extraAtom);
    }


    /**
     * Each placed query atom must still be allowed on its target or on the extra node; the first
     * that is not sets foundZeroLineInMap.
     */
    @Override
    protected boolean checkMapOfMatched() {
        for (int j = 0; j < depth; j++) {
            if (searchMap.getMap(j, idx[j] - 1) || isMappedToExtra(j)) {
                continue;
            }
            foundZeroLineInMap = true;
            return false;
        }
        return true;
    }

}
