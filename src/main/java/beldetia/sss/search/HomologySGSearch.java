package beldetia.sss.search;

import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.homology.HomologyMatcher;
import beldetia.sss.search.homology.HomologyRingClassifier;
import beldetia.struc.MolAtom;

import com.google.common.primitives.Ints;

import org.openscience.cdk.graph.MinimumCycleBasis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Markush search with homology groups (generic groups such as alkyl or aryl given as pseudo atoms):
 * on the target side (Markush homology search) or on the query side (homology query on a plain target).
 * The side with the homology groups is the "homology side", the other one the "matched side"; the
 * homology matchers ({@link HomologyMatcher}) read the matched side through this class.
 * <p>
 * A homology group of the query is paired with one target atom and stands for the group of target atoms
 * its row of the search map still holds (see {@link #getQHomologyHits(int, int)}); a homology group of the
 * target is paired with every query atom of the part it covers.
 */
public class HomologySGSearch extends MarkushSGSearch {

    /** True in Markush MCS search. */
    boolean mcsMode = false;

    /** The homology matchers indexed by homology side atom, null for other atoms. */
    HomologyMatcher[] homologyMatchers = null;

    /** Classifies the rings of the matched side; set when the rings are first asked for. */
    public HomologyRingClassifier homologyRingClassifier = null;

    private final boolean querySide;

    /** The bond list the ring data below were computed for. */
    private int[] ringDataSource = null;
    private int[][] rings = null;
    private int[][] ringSystems = null;
    private int[] ringIndexes = null;

    /**
     * Creates a search for homology groups in Markush targets.
     */
    public HomologySGSearch() {
        this(false);
    }

    /**
     * Creates a homology search.
     *
     * @param querySide true if the homology groups are in the query (the target is then
     *        searched as a plain molecule), false if they are in the target
     */
    public HomologySGSearch(boolean querySide) {
        this.querySide = querySide;
        markushDisabled = querySide;
    }

    /**
     * @return true if the homology groups are in the query
     */
    public boolean isQuerySide() {
        return querySide;
    }

    /**
     * @return the search holding the data of the given side
     */
    private StructureSearch side(boolean matchedSide) {
        return matchedSide == querySide ? this : queryData;
    }

    /**
     * @return the number of atoms of the matched side
     */
    public int getAtomCountMatched() {
        return getAtomCount(true);
    }

    /**
     * @param matchedSide true for the matched side, false for the homology side
     * @return the number of atoms of the side
     */
    public int getAtomCount(boolean matchedSide) {
        return side(matchedSide).searchGraph.getAtomCount();
    }

    /**
     * @param m matched side atom
     * @param h homology side atom
     * @return true if the two atoms may still be mapped onto each other
     */
    public boolean getMapToHomology(int m, int h) {
        return querySide ? searchMap.getMap(h, m) : searchMap.getMap(m, h);
    }

    /**
     * Forbids mapping the two atoms onto each other.
     *
     * @param m matched side atom
     * @param h homology side atom
     */
    public void clearMapToHomology(int m, int h) {
        if (querySide) {
            searchMap.clearMap(h, m);
        } else {
            searchMap.clearMap(m, h);
        }
    }

    /**
     * @param atom atom index
     * @param matchedSide true for the matched side, false for the homology side
     * @return the neighbours of the atom
     */
    public int[] getNeighbours(int atom, boolean matchedSide) {
        return side(matchedSide).getNeighbours(atom);
    }

    /**
     * @param atom atom index
     * @param matchedSide true for the matched side, false for the homology side
     * @return the number of bonds of the atom
     */
    public int getBondCount(int atom, boolean matchedSide) {
        return side(matchedSide).bondCounts[atom];
    }

    /**
     * @param atom atom index
     * @param k bond index of the atom
     * @param matchedSide true for the matched side, false for the homology side
     * @return the type of the k-th bond of the atom
     */
    public int getBondType(int atom, int k, boolean matchedSide) {
        StructureSearch s = side(matchedSide);
        return s.bondTypes[s.bondOffsets[atom] + k];
    }

    /**
     * @param atom matched side atom
     * @param k bond index of the atom
     * @return the k-th neighbour of the atom
     */
    public int getNeighAtomMatched(int atom, int k) {
        StructureSearch s = side(true);
        return s.bondToAtoms[s.bondOffsets[atom] + k];
    }

    /**
     * @param atom1 matched side atom
     * @param atom2 matched side atom
     * @return the type of the bond between the atoms, -1 if they are not bonded
     */
    public int getBTypeBetweenAtomsMatched(int atom1, int atom2) {
        StructureSearch s = side(true);
        int offset = s.bondOffsets[atom1];
        for (int k = 0; k < s.bondCounts[atom1]; k++) {
            if (s.bondToAtoms[offset + k] == atom2) {
                return s.bondTypes[offset + k];
            }
        }
        return -1;
    }

    /**
     * @param atom atom index
     * @param matchedSide true for the matched side, false for the homology side
     * @return the atomic number of the atom
     */
    public int getAtomTypeMatched(int atom, boolean matchedSide) {
        return side(matchedSide).searchGraph.getAtno(atom);
    }

    /**
     * @param atom atom index
     * @param matchedSide true for the matched side, false for the homology side
     * @return the mass number of the atom
     */
    public int getIsotopeMatched(int atom, boolean matchedSide) {
        return side(matchedSide).searchGraph.getMassno(atom);
    }

    /**
     * @param atom atom index
     * @param matchedSide true for the matched side, false for the homology side
     * @return the homology type index of the atom, -1 if it is not a homology group
     */
    public int getCachedHomologyType(int atom, boolean matchedSide) {
        StructureSearch s = side(matchedSide);
        if (atom < 0 || atom >= s.origAtomIndexes.length || s.origAtomIndexes[atom] < 0) {
            return -1;
        }
        MolAtom molAtom = s.atoms[s.origAtomIndexes[atom]];
        String alias = molAtom.getAliasstr();
        if (molAtom.getAtno() != 136 || !HomologyConstants.isHomology(alias)) {
            return -1;
        }
        return HomologyConstants.getHomologyTypeIndex(alias.replace(" ", ""));
    }

    /**
     * @param atom matched side atom
     * @return true if the atom is itself a homology group
     */
    public boolean isOtherAtomHomology(int atom) {
        return getCachedHomologyType(atom, true) != -1;
    }

    /**
     * @param atom homology side atom
     * @return true if the atom has a homology matcher
     */
    boolean isHomologyNode(int atom) {
        return homologyMatchers != null && atom >= 0 && atom < homologyMatchers.length
                && homologyMatchers[atom] != null;
    }

    /**
     * @param hg homology side atom
     * @return the number of bonds of the homology group
     */
    public int getMarkushBondCount(int hg) {
        return getBondCount(hg, false);
    }

    /**
     * @param atom1 matched side atom
     * @param atom2 matched side atom
     * @return true if the atoms are bonded and the bond is in a ring
     */
    public boolean isRingBond(int atom1, int atom2) {
        computeRings();
        for (int[] ring : rings) {
            for (int i = 0; i < ring.length; i++) {
                int a = ring[i];
                int b = ring[(i + 1) % ring.length];
                if (a == atom1 && b == atom2 || a == atom2 && b == atom1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @param atom matched side atom
     * @return the number of ring bonds of the atom: 0 acyclic, 2 in one ring, more if fused
     */
    public int countRingBonds(int atom) {
        int count = 0;
        for (int n : getNeighbours(atom, true)) {
            if (isRingBond(atom, n)) {
                count++;
            }
        }
        return count;
    }

    /**
     * @param atom matched side atom
     * @return the index of the first ring system (fused rings together) containing the atom, -1 if none
     */
    public int getRingIndex(int atom) {
        computeRings();
        return ringIndexes[atom];
    }

    /**
     * @param ringIndex ring system index
     * @return the atoms of the ring system
     */
    public int[] getRing(int ringIndex) {
        computeRings();
        return ringSystems[ringIndex];
    }

    /**
     * Finds the smallest set of smallest rings (minimum cycle basis) of the matched side, joins the rings
     * sharing two or more atoms into ring systems and classifies these, unless done for the current matched side.
     */
    private void computeRings() {
        StructureSearch s = side(true);
        if (rings != null && ringDataSource == s.bondToAtoms) {
            return;
        }
        int atomCount = getAtomCountMatched();
        int[][] graph = new int[atomCount][];
        for (int i = 0; i < atomCount; i++) {
            graph[i] = getNeighbours(i, true);
        }
        int[][] paths = new MinimumCycleBasis(graph).paths();
        rings = new int[paths.length][];
        List<int[]> systems = new ArrayList<int[]>();
        for (int r = 0; r < paths.length; r++) {
            rings[r] = Arrays.copyOf(paths[r], paths[r].length - 1);
            IntVector joined = new IntVector();
            joined.addAll(rings[r]);
            for (int k = systems.size() - 1; k >= 0; k--) {
                int common = 0;
                for (int a : systems.get(k)) {
                    if (Ints.contains(rings[r], a)) {
                        common++;
                    }
                }
                if (common >= 2) {
                    for (int a : systems.remove(k)) {
                        if (!joined.contains(a)) {
                            joined.add(a);
                        }
                    }
                }
            }
            systems.add(joined.toArray());
        }
        ringSystems = systems.toArray(new int[systems.size()][]);
        ringIndexes = new int[atomCount];
        Arrays.fill(ringIndexes, -1);
        for (int r = 0; r < ringSystems.length; r++) {
            for (int a : ringSystems[r]) {
                if (ringIndexes[a] == -1) {
                    ringIndexes[a] = r;
                }
            }
        }
        homologyRingClassifier = new HomologyRingClassifier(ringSystems, this);
        ringDataSource = s.bondToAtoms;
    }

    /**
     * @param atom matched side atom
     * @return true if the atom is in the current partial hit
     */
    public boolean isAtomAlreadyMatched(int atom) {
        if (!querySide) {
            return atom < depth;
        }
        for (int q = 0; q < depth; q++) {
            if (idx[q] - 1 == atom) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param atom atom index
     * @param matchedSide true for the matched side, false for the homology side
     * @return the molecule atom behind the atom, null for an added hydrogen
     */
    private MolAtom atomOf(int atom, boolean matchedSide) {
        StructureSearch s = side(matchedSide);
        int orig = s.origAtomIndexes[atom];
        return orig < 0 ? null : s.atoms[orig];
    }

    /**
     * Creates a homology matcher for every homology group of the homology side, builds the search map
     * (a homology group row or column holds the matched side atoms that may belong to the group), then
     * lets the matchers find the possible group structures.
     */
    @Override
    protected void initMaps() throws SearchException {
        computeRings();
        int count = getAtomCount(false);
        homologyMatchers = new HomologyMatcher[count];
        for (int i = 0; i < count; i++) {
            if (getCachedHomologyType(i, false) != -1) {
                homologyMatchers[i] = HomologyMatcher.createMatcher(atomOf(i, false), i, this);
                if (homologyMatchers[i] != null) {
                    // a group of the query, or of the target in full search, stands for a whole substituent
                    homologyMatchers[i].setCompleteHG(querySide || searchOptions.getCompleteHG()
                            || searchOptions.getSearchType() == SearchConstants.FULL
                            || searchOptions.getSearchType() == SearchConstants.FULL_FRAGMENT);
                }
            }
        }
        super.initMaps();
        for (HomologyMatcher m : homologyMatchers) {
            if (m != null) {
                m.buildUpStructures();
            }
        }
    }

    /**
     * A homology group and a matched side atom can be paired if the atom can be an atom of the group,
     * a homology group of the matched side if the types are compatible.
     */
    @Override
    protected boolean compareAtoms(int qAt, int tAt) throws SearchException {
        int hg = querySide ? qAt : tAt;
        int m = querySide ? tAt : qAt;
        if (!isHomologyNode(hg)) {
            return super.compareAtoms(qAt, tAt);
        }
        int otherType = getCachedHomologyType(m, true);
        if (otherType != -1) {
            int hgType = homologyMatchers[hg].getHomologyType();
            return HomologyMatcher.areHomologyTypeIndexesMatching(searchOptions.getHomologyBroadTranslation(),
                    searchOptions.getHomologyNarrowTranslation(), querySide ? otherType : hgType,
                    querySide ? hgType : otherType);
        }
        if (getAtomTypeMatched(m, true) == 128) {
            // an atom list, such as a query metal group made plain, if the group can be one of its elements
            for (int z : atomOf(m, true).getList()) {
                if (homologyMatchers[hg].isInitialAtom(z, m, atomOf(m, true))) {
                    return true;
                }
            }
            return false;
        }
        return homologyMatchers[hg].isInitialAtom(getAtomTypeMatched(m, true), m, atomOf(m, true));
    }

    /**
     * A query homology group is not tested by its neighbours: its row holds the atoms of the group,
     * not only those next to the neighbours. A query atom paired with a target homology group needs,
     * for every query neighbour, a matching target neighbour or a pairing inside the group.
     */
    @Override
    protected boolean testNode(int queryNode, int targetNode) throws SearchException {
        if (querySide) {
            return !isHomologyNode(queryNode) && super.testNode(queryNode, targetNode);
        }
        if (!isHomologyNode(targetNode)) {
            return super.testNode(queryNode, targetNode);
        }
        int xq = queryData.bondOffsets[queryNode];
        for (int i = 0; i < queryData.bondCounts[queryNode]; i++) {
            if (searchMap.getMap(queryData.bondToAtoms[xq + i], targetNode)) {
                continue;
            }
            boolean found = false;
            for (int k = 0; k < bondCounts[targetNode] && !found; k++) {
                found = areCompatibleBondsAndMapped(xq + i, bondOffsets[targetNode] + k);
            }
            if (!found) {
                homologyMatchers[targetNode].prohibitMatching(queryNode);
                searchMap.clearMap(queryNode, targetNode);
                return true;
            }
        }
        return false;
    }

    /**
     * The forward check keeps the atoms of a query homology group, lets the query neighbours of an atom
     * paired with a target homology group pair with the same group, and pairs the neighbours of a query
     * homology group (the atom being matched) with atoms bonded to its group.
     */
    @Override
    protected boolean isBondedCompatibly(int qSlot, int t, int tn) {
        if (querySide ? isHomologyNode(queryData.bondToAtoms[qSlot]) : t == tn && isHomologyNode(t)) {
            return true;
        }
        if (querySide && isHomologyNode(depth)) {
            for (int g : getQHomologyHits(depth, t)) {
                if (super.isBondedCompatibly(qSlot, g, tn)) {
                    return true;
                }
            }
            return false;
        }
        return super.isBondedCompatibly(qSlot, t, tn);
    }

    /**
     * A target homology group may be paired with several query atoms; a query homology group is paired
     * with an atom of the group bonded to the targets of its paired neighbours.
     */
    @Override
    protected boolean isCompatibleIdx(int ind) {
        int t = idx[ind];
        if (!querySide && isHomologyNode(t)) {
            return true;
        }
        if (!super.isCompatibleIdx(ind)) {
            return false;
        }
        if (!querySide || !isHomologyNode(ind)) {
            return true;
        }
        int xq = queryData.bondOffsets[ind];
        for (int i = 0; i < queryData.bondCounts[ind]; i++) {
            int qn = queryData.bondToAtoms[xq + i];
            if (qn < ind && !super.isBondedCompatibly(xq + i, t, idx[qn] - 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Keeps the row of a query homology group and the column of a target homology group: they hold the
     * atoms of the group.
     */
    @Override
    protected void clearRowColumn(int qNode, int sNode) {
        if (querySide && isHomologyNode(qNode)) {
            searchMap.clearColumnExcept(qNode, sNode);
        } else if (!querySide && isHomologyNode(sNode)) {
            searchMap.clearRowExcept(qNode, sNode);
        } else {
            super.clearRowColumn(qNode, sNode);
        }
    }

    @Override
    protected void addToHit(int qAtom, int tAtom) {
        super.addToHit(qAtom, tAtom);
        if (querySide && isHomologyNode(qAtom)) {
            homologyMatchers[qAtom].add(tAtom);
        } else if (!querySide && isHomologyNode(tAtom)) {
            homologyMatchers[tAtom].add(qAtom);
        }
    }

    @Override
    protected void removeFromHit(int qAt, int tAtIn, boolean nullify) {
        super.removeFromHit(qAt, tAtIn, nullify);
        if (querySide && isHomologyNode(qAt)) {
            homologyMatchers[qAt].removeFromHit(tAtIn);
        } else if (!querySide && isHomologyNode(tAtIn)) {
            homologyMatchers[tAtIn].removeFromHit(qAt);
        }
    }

    /**
     * A query atom paired with a target homology group has no target stereocentre to compare.
     */
    @Override
    protected boolean setChiralNeighbors(int qAt) {
        return (querySide || !isHomologyNode(idx[qAt] - 1)) && super.setChiralNeighbors(qAt);
    }

    /**
     * A hit is valid if every homology matcher accepts its group.
     */
    @Override
    protected boolean isValidHit(SearchHit hit) throws SearchException {
        for (HomologyMatcher m : homologyMatchers) {
            if (m != null && !m.finalCheck()) {
                return false;
            }
        }
        return super.isValidHit(hit);
    }

    /**
     * A target atom in the group of a query homology group is paired with that group.
     */
    @Override
    protected int getMatchingQuery(int[] hit, int branchIndex) {
        int q = super.getMatchingQuery(hit, branchIndex);
        for (int h = 0; q == -1 && querySide && h < hit.length; h++) {
            if (isHomologyNode(h) && Ints.contains(getQHomologyHits(h, hit[h]), branchIndex)) {
                q = h;
            }
        }
        return q;
    }

    /**
     * A query homology group hits its group: the paired atom first, then the atoms of the group
     * connected to it that no other query atom holds.
     */
    @Override
    protected int[] getQHomologyHits(int qAt, int tAt) {
        if (!querySide || !isHomologyNode(qAt)) {
            return super.getQHomologyHits(qAt, tAt);
        }
        IntVector group = new IntVector();
        group.add(tAt);
        for (int k = 0; k < group.size(); k++) {
            for (int n : getNeighbours(group.get(k))) {
                if (searchMap.getMap(qAt, n) && !group.contains(n) && !isAtomAlreadyMatched(n)) {
                    group.add(n);
                }
            }
        }
        return group.toArray();
    }
}
