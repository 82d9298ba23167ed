package beldetia.sss.search;

import beldetia.common.util.IntVector;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Map;

/**
 * The enhanced stereo groups of the tetrahedral stereo centres of a molecule, in the search internal numbering.
 * <p>
 * An asymmetric stereo centre labelled OR or AND belongs to the labelled group, one labelled ABS to the absolute group
 * (except in enantiomer search). An unlabelled centre belongs to the absolute group if the configuration is absolute;
 * otherwise (relative configuration, or enantiomer search, where the whole molecule may be inverted) it belongs to the
 * OR group numbered 0, which collects these centres so that they can only be inverted together. Every other atom
 * belongs to no group.
 */
public class EnhancedStereoDataContainer implements EnhancedStereoGetter {

    /** Number of the OR group collecting the unlabelled relative centres (labelled groups are numbered from 1). */
    private static final int RELATIVE_GROUP_NUMBER = 0;

    private static final EnhancedStereoGroup ABS_GROUP = new EnhancedStereoGroup(EnhancedStereoGroup.Type.ABS, 0);
    private static final EnhancedStereoGroup RELATIVE_GROUP =
            new EnhancedStereoGroup(EnhancedStereoGroup.Type.OR, RELATIVE_GROUP_NUMBER);

    private final EnhancedStereoGroup[] groups;
    private final Map<EnhancedStereoGroup, int[]> members = new HashMap<EnhancedStereoGroup, int[]>();

    /**
     * Collects the groups of a molecule.
     *
     * @param stack the molecule stack with SEARCH_INTERNAL and TRANSFORMED layers
     * @param checkedRegion flags of the atoms to consider (search internal numbering)
     * @param asymmetry flags of the asymmetric stereo centres (search internal numbering)
     * @param isEnantiomerSearch true for enantiomer search (stereo search type 4)
     * @param isAbsolute true if the unlabelled stereo centres have absolute configuration
     */
    public EnhancedStereoDataContainer(MolStack stack, boolean[] checkedRegion, boolean[] asymmetry,
            boolean isEnantiomerSearch, boolean isAbsolute) {
        int size = stack.getMolSize(MolStack.LayerName.SEARCH_INTERNAL);
        MolStack.MolStackMapper mapper = stack.getMapper(MolStack.LayerName.SEARCH_INTERNAL, MolStack.LayerName.TRANSFORMED);
        Molecule mol = stack.getMol(MolStack.LayerName.TRANSFORMED);
        boolean absolute = !isEnantiomerSearch && (isAbsolute || mol.isAbsStereo());

        groups = new EnhancedStereoGroup[size];
        Map<EnhancedStereoGroup, IntVector> lists = new HashMap<EnhancedStereoGroup, IntVector>();
        for (int i = 0; i < size; i++) {
            groups[i] = EnhancedStereoGroup.NONE;
            int molIdx = mapper.getIdx(i);
            if (molIdx < 0 || !checkedRegion[i] || !asymmetry[i]) {
                continue;
            }
            MolAtom atom = mol.getAtom(molIdx);
            EnhancedStereoGroup.Type type = EnhancedStereoGroup.Type.fromCode(atom.getStereoGroupType());
            EnhancedStereoGroup group;
            if (type == EnhancedStereoGroup.Type.OR || type == EnhancedStereoGroup.Type.AND) {
                group = new EnhancedStereoGroup(type, atom.getStereoGroupNumber());
            } else if (type == EnhancedStereoGroup.Type.ABS && !isEnantiomerSearch) {
                group = ABS_GROUP;
            } else {
                group = absolute || inAbsoluteComponent(atom, isEnantiomerSearch) ? ABS_GROUP : RELATIVE_GROUP;
            }
            groups[i] = group;
            if (group.getType() != EnhancedStereoGroup.Type.ABS) {
                IntVector list = lists.get(group);
                if (list == null) {
                    list = new IntVector();
                    lists.put(group, list);
                }
                list.add(i);
            }
        }
        for (Map.Entry<EnhancedStereoGroup, IntVector> e : lists.entrySet()) {
            members.put(e.getKey(), e.getValue().toArray());
        }
    }

    /**
     * Returns whether the enhanced stereo groups of a molecule have to be taken into account: it has an atom labelled
     * OR or AND, or it has a tetrahedral stereo centre while its configuration is not absolute (relative
     * configuration, or enantiomer search).
     *
     * @param stack the molecule stack with SEARCH_INTERNAL and TRANSFORMED layers
     * @param checkedRegion flags of the atoms to consider (search internal numbering)
     * @param isEnantiomerSearch true for enantiomer search (stereo search type 4)
     * @param isAbsolute true if the unlabelled stereo centres have absolute configuration
     * @return true if the groups matter
     */
    public static boolean hasEnhancedStereoLabel(MolStack stack, boolean[] checkedRegion,
            boolean isEnantiomerSearch, boolean isAbsolute) {
        int size = stack.getMolSize(MolStack.LayerName.SEARCH_INTERNAL);
        MolStack.MolStackMapper mapper = stack.getMapper(MolStack.LayerName.SEARCH_INTERNAL, MolStack.LayerName.TRANSFORMED);
        Molecule mol = stack.getMol(MolStack.LayerName.TRANSFORMED);
        boolean absolute = !isEnantiomerSearch && (isAbsolute || mol.isAbsStereo());
        for (int i = 0; i < size; i++) {
            int molIdx = mapper.getIdx(i);
            if (molIdx < 0 || !checkedRegion[i]) {
                continue;
            }
            int type = mol.getAtom(molIdx).getStereoGroupType();
            if (type == 2 || type == 3) {
                return true;
            }
            if (!absolute && !inAbsoluteComponent(mol.getAtom(molIdx), isEnantiomerSearch)
                    && (type != 1 || isEnantiomerSearch) && mol.getParityType(molIdx) == 1) {
                int parity = mol.getLocalParity(molIdx);
                if (parity == 1 || parity == 2) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the chiral flag of the atom's own molecule (a reaction component has its own) makes it absolute. */
    private static boolean inAbsoluteComponent(MolAtom atom, boolean isEnantiomerSearch) {
        return !isEnantiomerSearch && atom.getParent() instanceof Molecule
                && ((Molecule) atom.getParent()).isAbsStereo();
    }

    /** {@inheritDoc} */
    @Override
    public EnhancedStereoGroup getStereoGroup(int atomIndex) {
        return groups[atomIndex];
    }

    /** {@inheritDoc} */
    @Override
    public int[] getStereoGroupMembers(EnhancedStereoGroup group) {
        int[] result = members.get(group);
        return result == null ? new int[0] : result.clone();
    }
}
