package beldetia.sss.search;

import beldetia.common.util.IntVector;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.molstack.MolStackMapperWrapperForExplicitHydrogens;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.EmptyArrays;

import java.util.Arrays;

public class SearchHitUtils {
    /**
     * Converts a "group" hit to a "single" hit.
     *
     * Do not use it to convert the first hit to extended single hit by getting only the first element.
     * R-group atoms should be mapped to all the atoms of that group.
     *
     * @param groupHit hit
     * @return single hit containing the first atom of each group
     */
    public static int[] convertToSingleHit(int[][] groupHit) {
        int[] singleHit = new int[groupHit.length];
        for (int i = 0; i < groupHit.length; i++) {
            // An empty group becomes HIT_R_EMPTY_MATCH, and any atoms after the first in a group
            // are dropped.
            singleHit[i] = groupHit[i].length > 0 ? groupHit[i][0] : SearchConstants.HIT_R_EMPTY_MATCH;
        }
        return singleHit;
    }

    /**
     * Converts a "single" hit to a "group" hit.
     * @param singleHit hit
     * @return group hit where each group contain only one atom
     */
    public static int[][] convertToGroupHit(int[] singleHit) {
        int[][] groupHit = new int[singleHit.length][];
        for (int i = 0; i < singleHit.length; i++) {
            // This is the inverse of convertToSingleHit for HIT_R_EMPTY_MATCH. A round trip keeps
            // only the first atom of each group.
            groupHit[i] = singleHit[i] != SearchConstants.HIT_R_EMPTY_MATCH ? new int[]{singleHit[i]} : EmptyArrays.INT;
        }
        return groupHit;
    }


    /**
     * Converts a group match to extended single by mapping each R-group atom to the same atom.
     * @param hit to transform
     * @return extended single hit
     */
    public static int[] getExtendedSingleHit(SearchHit hit) {
        int[][] groupHit = hit.getGroupHit();
        int maxLength = 0;
        for (int g = 0; g < groupHit.length; g++) {
            maxLength = Math.max(groupHit[g].length, maxLength);
        }
        IntVector vector = new IntVector();
        // The result has maxLength blocks of groupHit.length entries each. For example, groups
        // {5},{7,8,9},{} give 5,7,E,5,8,E,5,9,E, where E is HIT_R_EMPTY_MATCH. If every group is
        // empty, the result is empty.
        for (int pos = 0; pos < maxLength; pos++) {
            for (int g = 0; g < groupHit.length; g++) {
                int[] group = groupHit[g];
                if (pos < group.length) {
                    vector.add(group[pos]);
                } else if (group.length > 0) {
                    // A group shorter than maxLength repeats its last atom, so every block has the
                    // same width.
                    vector.add(group[group.length - 1]);
                } else {
                    vector.add(SearchConstants.HIT_R_EMPTY_MATCH);
                }
            }
        }
        return vector.toArray();
    }

    /**
     * Maps a specified hit to the output molecule, based on the molecule and the mapping
     * @param hit hit
     * @param indexMap Origin atom index to output atom index map
     * @return the result hit
     */
    public static SearchHit mapHit(SearchHit hit, int[] indexMap) {
        // Starting at -1 means an empty indexMap yields a hit with no groups.
        int maxIndex = -1;
        for (int g = 0; g < indexMap.length; g++) {
            if (indexMap[g] < 0) {
                throw new IllegalArgumentException("Negative value is not supported in index mapping");
            }
            maxIndex = Math.max(maxIndex, indexMap[g]);
        }
        // The result length is the largest output index plus one. Output indexes that no origin
        // atom maps to get empty groups.
        IntVector[] vectors = new IntVector[maxIndex + 1];
        for (int v = 0; v < vectors.length; v++) {
            vectors[v] = new IntVector();
        }
        int[][] groupHit = hit.getGroupHit();
        for (int g = 0; g < groupHit.length; g++) {
            for (int k = 0; k < groupHit[g].length; k++) {
                // indexMap must be at least as long as groupHit. Origin atoms that share an output
                // index have their atoms concatenated in origin order.
                vectors[indexMap[g]].add(groupHit[g][k]);
            }
        }
        int[][] result = new int[vectors.length][];
        for (int v = 0; v < result.length; v++) {
            result[v] = vectors[v].toArray();
        }
        return new SearchHit(result);
    }


    /**
     * Transforms the given hit from a molecule to another
     * @param mapper a mapping between the atoms of the source and target molecules
     * @return Returns a search hit with mapping specified by the mapper
     */
    public static SearchHit transformHit(SearchHit hit, MolStack.MolStackMapper mapper, MolStack.MolStackMapper hydrogenMapper) {
        int[][] groupHit = hit.getGroupHit();
        MolStackMapperWrapperForExplicitHydrogens wrapper = new MolStackMapperWrapperForExplicitHydrogens(hydrogenMapper);
        // Slots stay null until some source atom maps there, so unmapped targets can be told apart
        // from empty groups.
        IntVector[] vectors = new IntVector[mapper.getTargetLayerSize()];
        for (int i = 0; i < groupHit.length; i++) {
            if (vectors[mapper.getIdx(i)] == null) {
                vectors[mapper.getIdx(i)] = new IntVector();
            }
            // Several source atoms may map to one target index; their mapped atoms are appended in
            // source order.
            vectors[mapper.getIdx(i)].addAll(wrapper.getIdx(groupHit[i]));
        }
        int[][] result = new int[mapper.getTargetLayerSize()][];
        for (int i = 0; i < result.length; i++) {
            if (vectors[i] == null) {
                // A target atom that no source atom maps to gets a single HIT_UNMAPABLE entry, not
                // an empty group.
                result[i] = new int[]{SearchConstants.HIT_UNMAPABLE};
            } else {
                result[i] = vectors[i].toArray();
            }
        }
        return new SearchHit(result);
    }

    /**
     * If the query is an RgMolecule, removes the mapping of atoms in RGroup
     */
    public static SearchHit removeMappingOfAtomsInRGroup(SearchHit hit, Molecule molecule) {
        // Non-R-group queries and empty hits are returned as the same instance, unchanged.
        if (!(molecule instanceof RgMolecule) || hit.getGroupHit().length == 0) {
            return hit;
        }
        RgMolecule rgMolecule = (RgMolecule) molecule;
        MolAtom[] atomArray = rgMolecule.getAtomArray();
        if (atomArray.length != hit.getGroupHit().length) {
            throw new IllegalArgumentException("There must be a mapping for every query atom in the hit.");
        }
        int rgroupAtomCount = 0;
        for (MolAtom atom : atomArray) {
            // -1 marks an atom that belongs to no R-group.
            if (rgMolecule.getRgroupMemberID(atom) != -1L) {
                rgroupAtomCount++;
            }
        }
        // Only the count is used: the last rgroupAtomCount entries are dropped. Positions are not
        // checked, so the hit must list R-group member atoms last.
        int[][] kept = Arrays.copyOf(hit.getGroupHit(), hit.getGroupHit().length - rgroupAtomCount);
        return new SearchHit(kept);
    }

}
