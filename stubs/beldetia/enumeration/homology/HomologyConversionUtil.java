/* Working replacement for the toolkit's homology conversion (beldetia.enumeration.homology.HomologyConversionUtil), written from its
   callers in beldetia SSS. Real: the conversion of query single-atom groups (any atom, metal classes) into an any atom or an atom
   list, and its reversal. Not available (UnsupportedOperationException): target-side conversion, the equal translation property and
   the aromatic bond count of homology ring matching. */
package beldetia.enumeration.homology;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

import java.util.Arrays;

/**
 * Converts homology groups of a query into plain query atoms and back.
 */
public class HomologyConversionUtil {

    /** Atom property holding the alias of a converted homology group. */
    private static final String CONVERTED_HOMOLOGY_PROPERTY = "CONVERTED_HOMOLOGY";

    private final Molecule convertedMol;

    /**
     * Converts the query-convertible homology groups of a query (see {@link HomologyConstants#isQueryConvertible(int)}): any atom
     * becomes an any atom (131), a metal class an atom list (128) of its elements. Atom indexes are kept; each converted atom
     * keeps its alias in the atom property {@link #CONVERTED_HOMOLOGY_PROPERTY}.
     * @param mol the molecule
     * @param isTarget true for a target (not available), false for a query
     * @param copy true to convert a copy, false to convert the molecule itself
     */
    public HomologyConversionUtil(Molecule mol, boolean isTarget, boolean copy) {
        if (isTarget) {
            throw new UnsupportedOperationException("Homology conversion of a target: not available");
        }
        convertedMol = copy ? mol.cloneMolecule() : mol;
        MoleculeGraph g = convertedMol.getGraphUnion();
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            if (a.getAtno() == 136) {
                convert(a);
            }
        }
    }

    private static void convert(MolAtom a) {
        String alias = a.getAliasstr();
        int type = HomologyConstants.getHomologyTypeIndex(alias);
        if (!HomologyConstants.isQueryConvertible(type)) {
            return;
        }
        a.putProperty(CONVERTED_HOMOLOGY_PROPERTY, alias);
        if (type == HomologyConstants.ANY_ATOM) {
            a.setAtno(131);
            return;
        }
        int[] list = new int[PeriodicSystem.MAX_ATOMIC_NUMBER];
        int n = 0;
        for (int z = 1; z <= PeriodicSystem.MAX_ATOMIC_NUMBER; z++) {
            if (isOfType(z, type)) {
                list[n++] = z;
            }
        }
        a.setAtno(128);
        a.setList(Arrays.copyOf(list, n));
    }

    private static boolean isOfType(int z, int type) {
        switch (type) {
            case HomologyConstants.METAL:
                return PeriodicSystem.isMetal(z);
            case HomologyConstants.ALKALI_METAL:
                return PeriodicSystem.isAlkaliMetal(z) || PeriodicSystem.isAlkalineEarthMetal(z);
            case HomologyConstants.OTHER_METAL:
                return PeriodicSystem.isOtherMetal(z);
            case HomologyConstants.TRANSITION_METAL:
                return PeriodicSystem.isTransitionMetal(z);
            case HomologyConstants.LANTHANIDE:
                return PeriodicSystem.isLanthanideMetal(z);
            case HomologyConstants.ACTINIDE:
                return PeriodicSystem.isActinideMetal(z);
            default:
                return false;
        }
    }

    /**
     * @return the converted molecule
     */
    public Molecule getConvertedMol() {
        return convertedMol;
    }

    /**
     * Turns the atoms converted by this class back into homology pseudo atoms (136 with their alias), in place.
     * Molecules without converted atoms are left as they are.
     * @param mol the molecule
     * @param graphUnion true to include the R-group members (the graph union), false for the atoms of the molecule only
     */
    public static void deconvertHomologies(Molecule mol, boolean graphUnion) {
        MoleculeGraph g = graphUnion ? mol.getGraphUnion() : mol;
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            Object alias = a.getProperty(CONVERTED_HOMOLOGY_PROPERTY);
            if (alias != null) {
                a.setAtno(136);
                a.setAliasstr(alias.toString());
                a.removeProperty(CONVERTED_HOMOLOGY_PROPERTY);
            }
        }
    }

    /**
     * Tells whether a converted homology atom of a Markush target may match with equal translation.
     * @param atom the atom
     * @return not available
     */
    public static boolean hasEqualTranslationProperty(MolAtom atom) {
        throw new UnsupportedOperationException("Homology equal translation property: not available");
    }

    /**
     * Returns the extra bonds a homology ring match gets from aromatic bonds.
     * @param crit the critical part index
     * @param bondType the bond type
     * @param classifier the structure classifier
     * @return not available
     */
    public static int getAdditionalBondsFromAromatic(int crit, int bondType, HomologyPropertyStructureClassifier classifier) {
        throw new UnsupportedOperationException("Homology aromatic bond count: not available");
    }
}
