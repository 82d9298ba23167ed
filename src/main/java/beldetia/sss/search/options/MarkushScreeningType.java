package beldetia.sss.search.options;

public enum MarkushScreeningType {

    /** Use fingerprinting as screening prefilter on markush structures */
    FINGERPRINT("fp"),
    /** Use atomic statistics as screening prefilter on markush structures */
    ATOMSTAT("as");

    String code;

    private MarkushScreeningType(final String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }

    /**
     * Case-insensitive, and toString gives back the same code. Unknown or null input throws
     * instead of returning null.
     */
    public static MarkushScreeningType fromString(final String code) throws IllegalArgumentException {
        for (MarkushScreeningType lm : MarkushScreeningType.values()) {
            if (lm.code.equalsIgnoreCase(code)) {
                return lm;
            }
        }
        throw new IllegalArgumentException("Unrecognized markush screening option value");
    }
}
