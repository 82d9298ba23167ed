package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.searchmap.SearchMap;
import beldetia.sss.search.rg.RgSearchComplex;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.concurrent.Callable;

/**
 * Static helpers of the structure search.
 */
public final class SearchUtil {

    /** Enumeration option flag: exact query atom matching (query atom features are not enumerated). */
    public static final int ENUMERATION_EXACT_ATOM = 1;
    /** Enumeration option flag: exact bond matching (query bond features are not enumerated). */
    public static final int ENUMERATION_EXACT_BOND = 2;
    /** Enumeration option flag: the tautomers of the query are enumerated. */
    public static final int ENUMERATION_TAUTOMER = 4;
    /** The vague bond level is stored in the enumeration option shifted left by this many bits. */
    public static final int ENUMERATION_VAGUE_BOND_SHIFT = 4;
    /** Mask of the vague bond level after shifting the enumeration option right. */
    public static final int ENUMERATION_VAGUE_BOND_MASK = 0xf;

    private SearchUtil() {
    }

    /**
     * Runs a search step. A {@link SearchException} and an unchecked exception pass unchanged; any other
     * exception is wrapped into a {@link SearchException} naming the sizes of the query and the target.
     *
     * @param search the search step
     * @param queryStack the query stack (for the message), may be null
     * @param targetStack the target stack (for the message), may be null
     * @return the result of the step
     * @throws SearchException if the step fails
     */
    public static SearchHit invokeSearchWithExceptionWrapping(Callable<SearchHit> search, MolStack queryStack,
            MolStack targetStack) throws SearchException {
        try {
            return search.call();
        } catch (SearchException e) {
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new SearchException("Search failed (query: " + describe(queryStack) + ", target: "
                    + describe(targetStack) + ")", e);
        }
    }

    private static String describe(MolStack stack) {
        if (stack == null) {
            return "none";
        }
        Molecule mol = stack.peekMol();
        return mol == null ? "none" : mol.getAtomCount() + " atoms";
    }

    /**
     * Checks that the query is set.
     *
     * @param query the query
     * @throws IllegalArgumentException if the query is null
     */
    public static void checkNotNullQuery(Molecule query) {
        if (query == null) {
            throw new IllegalArgumentException("Query is not set.");
        }
    }

    /**
     * Checks that the target is set.
     *
     * @param target the target
     * @throws IllegalArgumentException if the target is null
     */
    public static void checkNotNullTarget(Molecule target) {
        if (target == null) {
            throw new IllegalArgumentException("Target is not set.");
        }
    }

    /**
     * Returns whether the query is an empty molecule.
     *
     * @param query the query, may be null
     * @return true if it is not null and has no atoms
     */
    public static boolean isEmptyQuery(Molecule query) {
        return query != null && query.getAtomCount() == 0;
    }

    /**
     * Returns whether the target is an empty molecule.
     *
     * @param target the target, may be null
     * @return true if it is not null and has no atoms
     */
    public static boolean isEmptyTarget(Molecule target) {
        return target != null && target.getAtomCount() == 0;
    }

    /**
     * Returns whether the molecule has an undefined R atom: an R atom (atomic number 134) whose R-group
     * is not defined in the molecule.
     *
     * @param mol the molecule
     * @return true if it has an undefined R atom
     */
    public static boolean hasUndefinedRAtom(Molecule mol) {
        RgMolecule rgMol = mol instanceof RgMolecule ? (RgMolecule) mol : null;
        for (int i = 0, n = mol.getAtomCount(); i < n; i++) {
            MolAtom atom = mol.getAtom(i);
            if (atom.getAtno() == MolAtom.RGROUP
                    && (rgMol == null || atom.getRgroup() == 0 || rgMol.findRgroupIndex(atom.getRgroup()) < 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns whether the molecule has an atom that stands for several atoms: an atom list (128), a NOT list (129),
     * an any atom (131), a hetero atom (132) or an R atom (134).
     *
     * @param mol the molecule
     * @return true if it has such an atom
     */
    public static boolean hasMarkushQueryAtom(MoleculeGraph mol) {
        for (int i = 0, n = mol.getAtomCount(); i < n; i++) {
            switch (mol.getAtom(i).getAtno()) {
                case 128:
                case 129:
                case 131:
                case 132:
                case 134:
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Returns the flags of the query enumeration: {@link #ENUMERATION_EXACT_ATOM}, {@link #ENUMERATION_EXACT_BOND},
     * {@link #ENUMERATION_TAUTOMER}, and the vague bond level shifted left by {@link #ENUMERATION_VAGUE_BOND_SHIFT}.
     * The caller may add 8 (enumerate the R-group definitions of a simple R-group query).
     *
     * @param exactAtomMatching exact query atom matching
     * @param exactBondMatching exact bond matching
     * @param tautomerEnumeration enumerate the tautomers of the query
     * @param vagueBondLevel the vague bond level (0-5)
     * @return the flags
     */
    public static int getEnumerationOption(boolean exactAtomMatching, boolean exactBondMatching,
            boolean tautomerEnumeration, int vagueBondLevel) {
        int flags = 0;
        if (exactAtomMatching) {
            flags |= ENUMERATION_EXACT_ATOM;
        }
        if (exactBondMatching) {
            flags |= ENUMERATION_EXACT_BOND;
        }
        if (tautomerEnumeration) {
            flags |= ENUMERATION_TAUTOMER;
        }
        flags |= (vagueBondLevel & ENUMERATION_VAGUE_BOND_MASK) << ENUMERATION_VAGUE_BOND_SHIFT;
        return flags;
    }

    /**
     * Resolves the stereo model of the options: the default model (3) becomes the local model (0) for
     * Markush search and the comprehensive model (1) otherwise; other values are kept.
     *
     * @param options the search options
     * @param markush true for Markush search
     * @return the stereo model: 0 local, 1 comprehensive or 2 global
     */
    public static int selectStereoModel(MolSearchOptions options, boolean markush) {
        int model = options.getStereoModel();
        if (model != SearchConstants.STEREO_MODEL_DEFAULT) {
            return model;
        }
        return markush ? SearchConstants.STEREO_MODEL_LOCAL : SearchConstants.STEREO_MODEL_COMPREHENSIVE;
    }

    /**
     * Returns the bond orders a bond type stands for, as bits: 1 single, 2 double, 4 triple, 8 aromatic.
     */
    private static int bondTypeMask(int type) {
        switch (type) {
            case 0:
                return 15;
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 4;
            case 4:
                return 8;
            case 5:
                return 1 | 2;
            case 6:
                return 1 | 8;
            case 7:
                return 2 | 8;
            default:
                return 0;
        }
    }

    /**
     * Returns whether a query bond type matches a target bond type. Types: 0 any, 1 single, 2 double, 3 triple,
     * 4 aromatic, 5 single or double, 6 single or aromatic, 7 double or aromatic. With exact bond matching the
     * types must be equal; otherwise they match if they can stand for a common bond order.
     *
     * @param queryType the query bond type
     * @param targetType the target bond type
     * @param exact exact bond matching
     * @return true if they match
     */
    public static boolean areMatchingBondTypes(int queryType, int targetType, boolean exact) {
        if (queryType == targetType) {
            return true;
        }
        if (exact) {
            return false;
        }
        return (bondTypeMask(queryType) & bondTypeMask(targetType)) != 0;
    }

    /**
     * Returns, for each query atom, the first of the given target atoms it is mapped to in the search map,
     * or {@code Integer.MAX_VALUE} if it is mapped to none of them.
     *
     * @param queryAtoms query atom indices (rows of the map)
     * @param targetAtoms candidate target atom indices (columns of the map)
     * @param map the search map
     * @return the target atom of each query atom
     */
    public static int[] getMatchingTargetIndexes(int[] queryAtoms, int[] targetAtoms, SearchMap map) {
        int[] result = new int[queryAtoms.length];
        for (int i = 0; i < queryAtoms.length; i++) {
            result[i] = Integer.MAX_VALUE;
            for (int t : targetAtoms) {
                if (map.getMap(queryAtoms[i], t)) {
                    result[i] = t;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Returns the stereo flag of an atom from its local parity: 32 for a defined parity (1, 2, 5, 6);
     * for parity 3 ("either"), 64 if a wavy bond starts at the atom and 0 otherwise; 0 for any other parity.
     *
     * @param atom the atom
     * @param parity the local parity of the atom
     * @return the stereo flag
     */
    public static int getAtomStereo(MolAtom atom, int parity) {
        return RgSearchComplex.getAtomStereo(atom, parity);
    }

    /**
     * Returns the printed form of a hit element: the atom index, "H" followed by the heavy atom index for an
     * implicit hydrogen, or the name of a special value.
     *
     * @param hitElement an element of a hit
     * @return its symbol
     */
    public static String getHitSymbol(int hitElement) {
        if (hitElement >= 0) {
            return String.valueOf(hitElement);
        }
        switch (hitElement) {
            case Integer.MIN_VALUE:
                return "H0";
            case SearchConstants.HIT_R:
                return "R";
            case SearchConstants.HIT_MULTICENTER:
                return "MULTICENTER";
            case SearchConstants.HIT_UNMAPABLE:
                return "UNMAPPABLE";
            case SearchConstants.HIT_LP:
                return "LP";
            case SearchConstants.HIT_R_EMPTY_MATCH:
                return "EMPTY";
            case SearchConstants.HIT_NON_R:
                return "NON_R";
            case SearchConstants.HIT_EXCLUDEDQ:
                return "EXCLUDED";
            default:
                return "H" + (-hitElement);
        }
    }
}
