package beldetia.sss.search;

/**
 * Gives the enhanced stereo group of the atoms of a molecule, in the search internal numbering.
 */
public interface EnhancedStereoGetter {

    /**
     * Returns the group of an atom.
     *
     * @param atomIndex the atom index (search internal numbering)
     * @return the group, never null ({@link EnhancedStereoGroup#NONE} for an atom in no group)
     */
    EnhancedStereoGroup getStereoGroup(int atomIndex);

    /**
     * Returns the members of an OR or AND group.
     *
     * @param group the group
     * @return the atom indices of the members in ascending order (search internal numbering);
     *         empty for the absolute group and for {@link EnhancedStereoGroup#NONE}
     */
    int[] getStereoGroupMembers(EnhancedStereoGroup group);
}
