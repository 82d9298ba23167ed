package beldetia.sss;

public interface SearchConstants {
    int DEFAULT_SEARCHTYPE = 2;
    int NO_SCREEN = 0;
    int NO_ABAS = 1;
    int SUBSTRUCTURE = 2;
    int SIMILARITY = 3;
    int FULL = 4;
    int DUPLICATE = 5;
    int SUPERSTRUCTURE = 6;
    int FULL_FRAGMENT = 7;
    int MARKUSH_MCS = 8;
    /**
     * exact match of the stereo parities of the compared structures, except
     * implicit hydrogens
     */
    int STEREO_SPECIFIC = 0;
    /** stereo is ignored completely during the search */
    int STEREO_IGNORE = 1;
    /** same as {@link #STEREO_SPECIFIC} including implicit hydrogens */
    int STEREO_EXACT = 2;
    /**
     * exact match of stereo parities for ABSOLUTE and RELATIVE stereo types and
     * SOFT mapping for parities with unknown stereo informations
     */
    int STEREO_DIASTEREOMER = 3;
    /**
     * complete inversion of all RELATIVE and ABSOLUTE type stereo parities,
     * unknown stereo informations are ignored
     */
    int STEREO_ENANTIOMER = 4;
    String[] SEARCH_TYPE_NAMES = {
        "NO_SCREEN", "NO_ABAS", "SUBSTRUCTURE", "SIMILARITY", 
        "FULL", "DUPLICATE", "SUPERSTRUCTURE", "FULL_FRAGMENT", 
        "MARKUSH_MCS"
    };
    @Deprecated
    String[] SEARCH_MODE_NAMES = SEARCH_TYPE_NAMES;
    float DEFAULT_DISSIMILARITY_THRESHOLD = 0.3F;
    String DISSIMILARITY_PROPERTY_NAME = "dissimilarity";
    int HCOUNT_MATCHING_AUTO = 0;
    int HCOUNT_MATCHING_EQUAL = 1;
    int HCOUNT_MATCHING_GREATER_OR_EQUAL = 2;
    int ABS_STEREO_TABLE_OPTION = 0;
    int ABS_STEREO_CHIRAL_FLAG = 1;
    int ABS_STEREO_ALWAYS_ON = 2;
    int MARKUSH_HIT_ORIGINAL = 0;
    int MARKUSH_HIT_INNER = 1;
    int TAUTOMER_SEARCH_OFF = 0;
    int TAUTOMER_SEARCH_ON = 1;
    int TAUTOMER_SEARCH_DEFAULT = 2;
    int TAUTOMER_SEARCH_ON_IGNORE_TAUTOMERSTEREO = 3;
    int ISOTOPE_MATCHING_DEFAULT = 0;
    int ISOTOPE_MATCHING_EXACT = 1;
    int ISOTOPE_MATCHING_IGNORE = 2;
    int CHARGE_MATCHING_DEFAULT = 0;
    int CHARGE_MATCHING_EXACT = 1;
    int CHARGE_MATCHING_IGNORE = 2;
    int RADICAL_MATCHING_DEFAULT = 0;
    int RADICAL_MATCHING_EXACT = 1;
    int RADICAL_MATCHING_IGNORE = 2;
    int VAGUE_BOND_OFF = 0;
    int VAGUE_BOND_LEVEL1 = 1;
    int VAGUE_BOND_LEVEL_HALF = 5;
    int VAGUE_BOND_DEFAULT = 1;
    int VAGUE_BOND_LEVEL2 = 2;
    int VAGUE_BOND_LEVEL3 = 3;
    int VAGUE_BOND_LEVEL4 = 4;
    @Deprecated
    int MARKUSH_AROM_FINAL_CHECK = 0;
    @Deprecated
    int MARKUSH_AROM_NO_FINAL_CHECK = 1;
    @Deprecated
    int MARKUSH_AROM_OFF = 2;
    int STEREO_MODEL_DEFAULT = 3;
    int STEREO_MODEL_LOCAL = 0;
    int STEREO_MODEL_COMPREHENSIVE = 1;
    int STEREO_MODEL_GLOBAL = 2;
    int IMPLICIT_H_MATCHING_DEFAULT = 0;
    int IMPLICIT_H_MATCHING_ENABLED = 1;
    int IMPLICIT_H_MATCHING_DISABLED = 2;
    int IMPLICIT_H_MATCHING_IGNORE = 3;
    int UNDEF_R_MATCHING_ALL = 0;
    int UNDEF_R_MATCHING_UNDEF_R = 1;
    int UNDEF_R_MATCHING_GROUP = 2;
    int UNDEF_R_MATCHING_GROUP_H = 3;
    int UNDEF_R_MATCHING_GROUP_H_EMPTY = 4;
    int HIT_ORDERING_NONE = 0;
    int HIT_ORDERING_UNDEF_R_MATCHING_GROUP_FIRST = 1;
    int POSITION_ON_0TH_HEAVY_ATOM = Integer.MIN_VALUE;
    int HIT_R = -2147483647;
    int HIT_MULTICENTER = -2147483646;
    int HIT_UNMAPABLE = -2147483645;
    int HIT_LP = -2147483644;
    int HIT_R_EMPTY_MATCH = -2147483643;
    int HIT_NON_R = -2147483642;
    int HIT_EXCLUDEDQ = -2147483641;
    int MATCH_COUNT_BETWEEN = 0;
    int MATCH_COUNT_RELATION = 1;
    int ATTACHED_DATA_MATCH_IGNORE = 0;
    int ATTACHED_DATA_MATCH_GENERAL = 1;
    int ATTACHED_DATA_MATCH_EXACT = 2;
}
