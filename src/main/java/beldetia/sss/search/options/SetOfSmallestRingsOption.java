package beldetia.sss.search.options;

/**
 * The algorithm used for detecting the cycles of a molecule
 */
public enum SetOfSmallestRingsOption {
    /**
     * Pick a Set of Smallest Rings (SSSR) of cycles.
     * The Frerejacque's number of it always equals the number of cycles.
     */
    SSSR("s"),
    /**
     * Pick a special set of cycles, called a Complete Set of Smallest Rings (CSSR).
     * In general this set has more members then the Frerejacque's number,
     * because the algorithm choose an especially good cycle base.
     */
    CSSR("c");

    /**
     * Short code used by toString and fromString; each value must keep a distinct code.
     */
    String code;

    SetOfSmallestRingsOption(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }

    /**
     * Matches the code case-insensitively. Unknown or null input returns null rather than
     * throwing.
     */
    public static SetOfSmallestRingsOption fromString(final String code) {
        for (SetOfSmallestRingsOption o : SetOfSmallestRingsOption.values()) {
            if (o.code.equalsIgnoreCase(code)) {
                return o;
            }
        }
        return null;
    }
}
