/* Working replacement for the toolkit's homology group names (beldetia.enumeration.homology.HomologyConstants), written from its callers
   in beldetia SSS. A homology group is a pseudo atom (atom number 136) whose alias names the group; names are compared ignoring case,
   spaces, '-' and '_'. */
package beldetia.enumeration.homology;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * Homology group names and type indexes.
 */
public class HomologyConstants {

    /** Type index of any atom. */
    public static final int ANY_ATOM = 0;
    /** Type index of alkyl. */
    private static final int ALKYL = 1;
    /** Type index of aryl. */
    private static final int ARYL = 2;
    /** Type index of cycloalkyl. */
    private static final int CYCLOALKYL = 3;
    /** Type index of alkenyl. */
    private static final int ALKENYL = 4;
    /** Type index of alkynyl. */
    private static final int ALKYNYL = 5;
    /** Type index of heteroaryl. */
    private static final int HETEROARYL = 7;
    /** Type index of (aliphatic) heterocyclyl. */
    private static final int HETEROCYCLE = 8;
    /** Type index of fused hetero ring systems. */
    private static final int FUSED_HETERO = 9;
    /** Type index of ring segment. */
    private static final int RING_SEGMENT = 11;
    /** Type index of an unknown group. */
    private static final int UNKNOWN = 12;
    /** Type index of metal. */
    public static final int METAL = 13;
    /** Type index of alkali and alkaline earth metal. */
    public static final int ALKALI_METAL = 14;
    /** Type index of other (post-transition) metal. */
    public static final int OTHER_METAL = 15;
    /** Type index of transition metal. */
    public static final int TRANSITION_METAL = 16;
    /** Type index of lanthanide. */
    public static final int LANTHANIDE = 17;
    /** Type index of actinide. */
    public static final int ACTINIDE = 18;

    /** The acyclic carbon groups: subsets of carbon tree. */
    public static final int[] ACYCLIC_CARBONS = {ALKYL, ALKENYL, ALKYNYL};

    /** The cyclic groups: subsets of any cycle. */
    public static final int[] CYCLIC_GROUPS = {ARYL, CYCLOALKYL, HETEROARYL, HETEROCYCLE, FUSED_HETERO, RING_SEGMENT};

    /** The metal groups: subsets of metal and of any atom. */
    public static final int[] METALLIC_GROUPS = {METAL, ALKALI_METAL, OTHER_METAL, TRANSITION_METAL, LANTHANIDE, ACTINIDE};

    /** The standard name of each type index. */
    private static final String[] STANDARD_NAMES = {
        "Any Atom", "Alkyl", "Aryl", "Cycloalkyl", "Alkenyl", "Alkynyl", "Carbon Tree", "Heteroaryl", "Heterocyclyl",
        "Fused Hetero", "Any Cycle", "Ring Segment", "Unknown", "Metal", "Alkali Metal", "Other Metal", "Transition Metal",
        "Lanthanide", "Actinide"
    };

    /** Accepted spellings (normalized: lower case without spaces, '-', '_') of each type index. */
    private static final String[][] NAMES = {
        {"anyatom"},
        {"alkyl"},
        {"aryl"},
        {"cycloalkyl"},
        {"alkenyl"},
        {"alkynyl"},
        {"carbontree"},
        {"heteroaryl"},
        {"heterocyclyl", "heterocycle", "aliphaticheterocyclyl"},
        {"fusedhetero"},
        {"anycycle", "cyclyl"},
        {"ringsegment"},
        {"unknown"},
        {"metal"},
        {"alkalimetal"},
        {"othermetal"},
        {"transitionmetal"},
        {"lanthanide"},
        {"actinide"}
    };

    private HomologyConstants() {
    }

    private static String normalize(String name) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (c != ' ' && c != '-' && c != '_') {
                sb.append(Character.toLowerCase(c));
            }
        }
        return sb.toString();
    }

    /**
     * Returns the type index of a homology group name.
     * @param name the name (alias) of the group
     * @return the type index, or -1 if the name is no homology group
     */
    public static int getHomologyTypeIndex(String name) {
        if (name == null) {
            return -1;
        }
        String n = normalize(name);
        for (int i = 0; i < NAMES.length; i++) {
            for (String s : NAMES[i]) {
                if (s.equals(n)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @param alias an atom alias (may be null)
     * @return true if the alias names a homology group
     */
    public static boolean isHomology(String alias) {
        return getHomologyTypeIndex(alias) >= 0;
    }

    /**
     * @param alias an atom alias (may be null)
     * @return true if the alias names a homology group the search handles (every known group)
     */
    public static boolean isHandledHomology(String alias) {
        return isHomology(alias);
    }

    /**
     * Returns the standard name of a homology group.
     * @param alias the alias
     * @return the standard name if the alias names a homology group, else the alias itself ("" for null); never null
     */
    public static String getStandardHomologyName(String alias) {
        int t = getHomologyTypeIndex(alias);
        if (t >= 0) {
            return STANDARD_NAMES[t];
        }
        return alias == null ? "" : alias;
    }

    /**
     * Tells whether an atom is a homology group: a pseudo atom (136) whose alias names a group.
     * @param atom the atom
     * @return true for a homology group atom
     */
    private static boolean isHomologyAtom(MolAtom atom) {
        return atom.getAtno() == 136 && isHomology(atom.getAliasstr());
    }

    /**
     * Tells whether the molecule (with its R-group members) holds a homology group.
     * @param mol the molecule
     * @return true if it does
     */
    public static boolean containsHomology(Molecule mol) {
        MoleculeGraph g = mol.getGraphUnion();
        for (int i = 0; i < g.getAtomCount(); i++) {
            if (isHomologyAtom(g.getAtom(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether the type index stands for a single atom of a class (any atom or a metal class), which a query can state
     * as an atom list or an any atom.
     * @param type the type index
     * @return true for the single-atom groups
     */
    public static boolean isQueryConvertible(int type) {
        return type == ANY_ATOM || type == METAL || type == ALKALI_METAL || type == OTHER_METAL
                || type == TRANSITION_METAL || type == LANTHANIDE || type == ACTINIDE;
    }

    /**
     * Tells whether the molecule holds a homology group that a query can state with plain query atoms (see
     * {@link #isQueryConvertible(int)}).
     * @param mol the molecule
     * @return true if it does
     */
    public static boolean containsQueryConvertibleHomology(Molecule mol) {
        MoleculeGraph g = mol.getGraphUnion();
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            if (a.getAtno() == 136 && isQueryConvertible(getHomologyTypeIndex(a.getAliasstr()))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isType(String alias, int type) {
        return getHomologyTypeIndex(alias) == type;
    }

    /** @param alias an alias @return true if it names any atom */
    public static boolean isAnyAtom(String alias) {
        return isType(alias, ANY_ATOM);
    }

    /** @param alias an alias @return true if it names alkyl */
    public static boolean isAlkyl(String alias) {
        return isType(alias, ALKYL);
    }

    /** @param alias an alias @return true if it names aryl */
    public static boolean isAryl(String alias) {
        return isType(alias, ARYL);
    }

    /** @param alias an alias @return true if it names cycloalkyl */
    public static boolean isCycloAlkyl(String alias) {
        return isType(alias, CYCLOALKYL);
    }

    /** @param alias an alias @return true if it names alkenyl */
    public static boolean isAlkenyl(String alias) {
        return isType(alias, ALKENYL);
    }

    /** @param alias an alias @return true if it names alkynyl */
    public static boolean isAlkynyl(String alias) {
        return isType(alias, ALKYNYL);
    }

    /** @param alias an alias @return true if it names heteroaryl */
    public static boolean isHeteroAryl(String alias) {
        return isType(alias, HETEROARYL);
    }

    /** @param alias an alias @return true if it names (aliphatic) heterocyclyl */
    public static boolean isAliphaticHeteroCyclyl(String alias) {
        return isType(alias, HETEROCYCLE);
    }

    /** @param alias an alias @return true if it names fused hetero */
    public static boolean isFusedHetero(String alias) {
        return isType(alias, FUSED_HETERO);
    }

    /** @param alias an alias @return true if it names an unknown group */
    public static boolean isUnknown(String alias) {
        return isType(alias, UNKNOWN);
    }

    /** @param alias an alias @return true if it names metal */
    public static boolean isMetal(String alias) {
        return isType(alias, METAL);
    }

    /** @param alias an alias @return true if it names alkali metal */
    public static boolean isAlkaliMetal(String alias) {
        return isType(alias, ALKALI_METAL);
    }

    /** @param alias an alias @return true if it names transition metal */
    public static boolean isTransitionMetal(String alias) {
        return isType(alias, TRANSITION_METAL);
    }

    /** @param alias an alias @return true if it names other metal */
    public static boolean isOtherMetal(String alias) {
        return isType(alias, OTHER_METAL);
    }

    /** @param alias an alias @return true if it names lanthanide */
    public static boolean isLanthanide(String alias) {
        return isType(alias, LANTHANIDE);
    }

    /** @param alias an alias @return true if it names actinide */
    public static boolean isActinide(String alias) {
        return isType(alias, ACTINIDE);
    }
}
