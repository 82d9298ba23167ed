package beldetia.sss.search.options;

/**
 * The old integer codes do not follow declaration order, so ordinal() cannot stand in for
 * oldCode().
 */
public enum MarkushAromaticityHandlingOption {
    /**
     * To make target atom aromatic query atom must be marked aromatic strictly.
     */
    KEKULE_MATCH_AMBIG    (2, "kekule"),
    /**
     * Normal aromatic ambiguity matching rules take place.
     */
    MATCH_AMBIG_IF_POSSIBLE(0, "ifpossible"),
    /**
     * Atoms with undefined aromaticity can be matched aromatic and aliphatic query atoms as well.
     */
    ALL_MATCH_AMBIG       (1, "all");

    private int intCode;
    private String optionString;

    public static final String OPTION_NAME_STRING = "markushAromHandling";

    MarkushAromaticityHandlingOption(int intCode, String optionString) {
        this.intCode = intCode;
        this.optionString = optionString;
    }

    /**
     * Searches the {@code MarkushAromaticityHandlingOption} with the specified oldCode.
     *
     * @param oldCode the code (see: previous option implementation)
     * @return the {@code MarkushAromaticityHandlingOption} with the specified oldCode if found
     * @throws IllegalArgumentException if there's no such option
     */
    @Deprecated
    public static MarkushAromaticityHandlingOption fromOldCode(int oldCode) {
        for (MarkushAromaticityHandlingOption opt : MarkushAromaticityHandlingOption.values()) {
            if (opt.intCode == oldCode) {
                return opt;
            }
        }
        throw new IllegalArgumentException("Bad markush aromaticity option specified: " + oldCode);
    }

    /**
     * Searches the {@code MarkushAromaticityHandlingOption} with the specified optionString.
     *
     * @param optionString the option string to search for
     * @return the {@code MarkushAromaticityHandlingOption} with the specified optionString if found
     * @throws IllegalArgumentException if there's no such option
     */
    public static MarkushAromaticityHandlingOption fromOptionString(String optionString) {
        for (MarkushAromaticityHandlingOption opt : MarkushAromaticityHandlingOption.values()) {
            if (opt.optionString.equalsIgnoreCase(optionString)) {
                return opt;
            }
        }
        throw new IllegalArgumentException("Bad markush aromaticity option string specified: " + optionString);
    }

    @Override
    public String toString() {
        return optionString;
    }

    @Deprecated
    public int oldCode() {
        return intCode;
    }

}
