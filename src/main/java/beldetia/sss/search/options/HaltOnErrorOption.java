/*
 * Three settings, each tied to a one-letter code that toString returns and fromString reads back
 * ignoring case; an unknown or null code yields null rather than an exception.
 */
package beldetia.sss.search.options;

public enum HaltOnErrorOption {
    DEFAULT("d"),
    YES("y"),
    NO("n");

    String code;

    private HaltOnErrorOption(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }

    public static HaltOnErrorOption fromString(String code) {
        for (HaltOnErrorOption haltOnErrorOption : HaltOnErrorOption.values()) {
            if (haltOnErrorOption.code.equalsIgnoreCase(code)) {
                return haltOnErrorOption;
            }
        }
        return null;
    }
}
