/*
 * Three translation settings, each tied to a one-letter code that toString returns and fromString
 * reads back ignoring case; an unknown or null code yields null.
 */
package beldetia.sss.search.options;

public enum HomologyTranslationOption {
    ALL("a"),
    MARKED("m"),
    NONE("n");

    String code;

    private HomologyTranslationOption(final String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }

    public static HomologyTranslationOption fromString(final String code) {
        for (HomologyTranslationOption o : HomologyTranslationOption.values()) {
            if (o.code.equalsIgnoreCase(code)) {
                return o;
            }
        }
        return null;
    }
}
