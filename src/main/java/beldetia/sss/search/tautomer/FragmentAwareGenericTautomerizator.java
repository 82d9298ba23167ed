/*
 * Builds one generic tautomer of a molecule by tautomerizing each fragment on its own and putting
 * the results back together, while keeping atom index maps between input and output. For a
 * reaction the groups are the reactants, products and agents, and each tautomerized fragment is
 * added as a component of its group in an emptied clone; otherwise the fragments from findFrags
 * form one group and are fused into a new molecule. For each group, indexMaps records each
 * fragment atom's input index, tautomerizeFragments composes these maps with each tautomerizer's
 * backward map, and copyMapsInto appends them to bwdMap in fragment order. The constructor does
 * all the work; the getters only return its results.
 */
package beldetia.sss.search.tautomer;

import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;

import java.security.InvalidParameterException;
import java.util.Arrays;

/**
 * Tautomerizes every fragment of a molecule individually and fuses them.
 */
public class FragmentAwareGenericTautomerizator {

    /**
     * One row per group, three rows (reactants, products, agents) for a reaction and one row
     * otherwise; the constructor replaces each row with its tautomerized fragments.
     */
    private MoleculeGraph[][] fragmentGroups;

    /**
     * Maps from fragment atom index to input atom index for the group being processed; it is
     * overwritten for each group, so after construction it holds only the last group's maps.
     */
    private int[][] atomMaps;
    /**
     * Output atom index to input atom index; allocated at the input atom count and later trimmed
     * to the positions actually filled.
     */
    private int[] bwdMap;
    /**
     * Input atom index to output atom index, with -1 for input atoms that no output atom maps to.
     */
    private int[] fwdMap;
    private Molecule tautomer;

    public FragmentAwareGenericTautomerizator(Molecule molecule, int checkType) {
        int atomCount = molecule.getAtomArray().length;
        bwdMap = new int[atomCount];
        fwdMap = new int[atomCount];
        boolean isReaction = molecule instanceof RxnMolecule;

        if (isReaction) {
            RxnMolecule reaction = (RxnMolecule) molecule;
            fragmentGroups = new MoleculeGraph[3][];
            fragmentGroups[0] = reaction.getReactants();
            fragmentGroups[1] = reaction.getProducts();
            fragmentGroups[2] = reaction.getAgents();
            tautomer = reaction.cloneMolecule();
            tautomer.removeAll();
        } else {
            fragmentGroups = new MoleculeGraph[1][];
            fragmentGroups[0] = molecule.findFrags(SelectionMolecule.class, checkType);
            MoleculeGraph[] fgs = new MoleculeGraph[fragmentGroups[0].length];
            System.arraycopy(fragmentGroups[0], 0, fgs, 0, fragmentGroups[0].length);
            fragmentGroups[0] = fgs;
        }

        // Running count of mapped output atoms; for example, a group whose fragment tautomers have
        // 3 and 5 atoms moves it from 0 to 8, so the next group's maps start at position 8.
        int currentOffset = 0;
        for (int groupIndex = 0; groupIndex < fragmentGroups.length; groupIndex++) {
            atomMaps = indexMaps(molecule, fragmentGroups[groupIndex]);
            fragmentGroups[groupIndex] = tautomerizeFragments(fragmentGroups[groupIndex], atomMaps);
            if (isReaction) {
                // The fragment groups were filled in reactant, product, agent order, so the group
                // index passes through unchanged as the component group; any other index throws.
                int groupIdx = checkGroupIndex(groupIndex);
                for (int i = 0; i < fragmentGroups[groupIndex].length; i++) {
                    ((RxnMolecule) tautomer).addComponent(toMolecule(fragmentGroups[groupIndex][i]), groupIdx);
                }
            } else {
                tautomer = fuseAll(fragmentGroups[groupIndex]);
            }
            // Appends this group's composed maps after those of earlier groups.
            currentOffset = copyMapsInto(bwdMap, atomMaps, currentOffset);
        }
        // Trims bwdMap to the positions actually filled, which can be fewer than the input atom
        // count.
        bwdMap = Arrays.copyOf(bwdMap, currentOffset);
        // Inverted only after trimming, so unfilled positions are not read.
        fwdMap = invertMap(bwdMap);
    }

    private final Molecule toMolecule(MoleculeGraph fg) {
        Molecule tmp = new Molecule();
        tmp.fuse(fg);
        return tmp;
    }

    private int checkGroupIndex(int groupIndex) {
        switch (groupIndex) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 2;
            default:
                throw new InvalidParameterException("Parameter must be between 0 and 2.");
        }
    }

    /**
     * Indices in the original molecule of the atoms of each fragment.
     *
     * @param original  original molecule
     * @param fragments fragments of the original molecule
     * @return index array for the fragments
     */
    private int[][] indexMaps(Molecule original, MoleculeGraph[] fragments) {
        int[][] result = new int[fragments.length][];
        for (int fragIndex = 0; fragIndex < fragments.length; fragIndex++) {
            result[fragIndex] = atomIndexMap(original, fragments[fragIndex]);
        }
        return result;
    }

    /**
     * Entry i is the input index of fragment atom i; this relies on indexOf finding the fragment's
     * atom objects in the input molecule.
     */
    private int[] atomIndexMap(Molecule original, MoleculeGraph fragment) {
        int atomCount = fragment.getAtomArray().length;
        int[] indexMap = new int[atomCount];
        for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
            indexMap[atomIndex] = original.indexOf(fragment.getAtom(atomIndex));
        }
        return indexMap;
    }

    /**
     * The generic tautomer of each given fragment.
     *
     * @param fragments array of molecules
     * @param atomMaps     the index correspondence mapping of the atoms, updated in place
     * @return array of tautomerized molecules
     */
    private MoleculeGraph[] tautomerizeFragments(
            MoleculeGraph[] fragments, int[][] atomMaps) {
        MoleculeGraph[] results = new MoleculeGraph[fragments.length];

        for (int index = 0; index < fragments.length; index++) {
            // The fragment is fused into a fresh Molecule because the tautomerizer takes a
            // Molecule, not a MoleculeGraph.
            Molecule current = new Molecule();
            current.fuse(fragments[index]);
            TautomerUtil.GenericTautomerizer gt = new TautomerUtil.GenericTautomerizer(current);
            results[index] = gt.getTautomer();

            // The fragment map becomes indexed by tautomer atoms; when the tautomerizer gives no
            // map, the fragment map is kept, matching the unchanged clone returned in that case.
            atomMaps[index] = composeMaps(atomMaps[index], gt.getBwdMap());
        }
        return results;
    }

    /**
     * Each result entry is map[subMap[i]]: with map {7, 9, 12} and subMap {2, 0}, tautomer atom 0
     * maps to fragment atom 2 and so to input atom 12, giving {12, 7}.
     */
    private int[] composeMaps(int[] map, int[] subMap) {
        if (subMap == null) {
            return map;
        }
        int[] result = new int[subMap.length];
        for (int i = 0; i < subMap.length; i++) {
            result[i] = map[subMap[i]];
        }
        return result;
    }

    private Molecule fuseAll(MoleculeGraph[] fragments) {
        Molecule result = new Molecule();
        for (int fragIndex = 0; fragIndex < fragments.length; fragIndex++) {
            result.fuse(fragments[fragIndex]);
        }
        return result;
    }

    /**
     * Adds the mappings to the resulting map.
     *
     * @param result            destination of copy
     * @param mapping           array of maps to be copied
     * @param currentNextOffset a number of fused atoms in the mapping
     * @return the next free position in the resulting map
     */
    private int copyMapsInto(int[] result, int[][] mapping, int currentNextOffset) {
        int nextFreePosition = currentNextOffset;
        for (int i = 0; i < mapping.length; i++) {
            copyMap(result, mapping[i], nextFreePosition);
            nextFreePosition += mapping[i].length;
        }
        return nextFreePosition;
    }

    private void copyMap(int[] result, int[] map, int currentOffset) {
        System.arraycopy(map, 0, result, currentOffset, map.length);
    }

    /**
     * The result is sized by fwdMap, which still has the input atom count when this runs; for
     * example, bwdMap {4, 1} over 5 input atoms gives {-1, 1, -1, -1, 0}.
     */
    private int[] invertMap(int[] map) {
        int[] result = new int[fwdMap.length];
        Arrays.fill(result, -1);
        for (int i = 0; i < map.length; i++) {
            result[map[i]] = i;
        }
        return result;
    }

    public Molecule getTautomer() {
        return tautomer;
    }

    public int[] getFwdMap() {
        return fwdMap;
    }

    public int[] getBwdMap() {
        return bwdMap;
    }

}
