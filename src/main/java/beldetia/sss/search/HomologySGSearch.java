package beldetia.sss.search;

import beldetia.enumeration.homology.HomologyConstants;
import beldetia.sss.search.homology.HomologyMatcher;
import beldetia.sss.search.homology.HomologyRingClassifier;
import beldetia.struc.MolAtom;

import org.openscience.cdk.graph.MinimumCycleBasis;

import java.util.Arrays;

/**
 * Markush search with homology groups (generic groups such as alkyl or aryl given as pseudo atoms):
 * on the target side (Markush homology search) or on the query side (homology query on a plain target).
 * The side with the homology groups is the "homology side", the other one the "matched side"; the
 * homology matchers ({@link HomologyMatcher}) read the matched side through this class.
 * <p>
 * The matching of homology groups is not available yet: a search whose homology side holds a
 * homology group throws {@link UnsupportedOperationException}.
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
     * @return the index of the first smallest ring containing the atom, -1 if none
     */
    public int getRingIndex(int atom) {
        computeRings();
        return ringIndexes[atom];
    }

    /**
     * @param ringIndex ring index
     * @return the atoms of the ring in ring order
     */
    public int[] getRing(int ringIndex) {
        computeRings();
        return rings[ringIndex];
    }

    /**
     * Finds the smallest set of smallest rings (minimum cycle basis) of the matched side and
     * classifies them, unless done for the current matched side.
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
        ringIndexes = new int[atomCount];
        Arrays.fill(ringIndexes, -1);
        for (int r = 0; r < paths.length; r++) {
            rings[r] = Arrays.copyOf(paths[r], paths[r].length - 1);
            for (int a : rings[r]) {
                if (ringIndexes[a] == -1) {
                    ringIndexes[a] = r;
                }
            }
        }
        homologyRingClassifier = new HomologyRingClassifier(rings, this);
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
     * Refuses a search whose homology side holds a homology group: the matching of homology
     * groups is not available.
     */
    @Override
    protected void initMaps() throws SearchException {
        for (int i = 0, count = getAtomCount(false); i < count; i++) {
            if (getCachedHomologyType(i, false) != -1) {
                throw new UnsupportedOperationException("Homology group matching: not available");
            }
        }
        super.initMaps();
    }
}
