/* Working replacement for the toolkit's SMARTS parse error (beldetia.marvin.modules.smarts.ParseException), written from its callers in beldetia SSS. */
package beldetia.marvin.modules.smarts;

/**
 * Thrown when a SMARTS atom or bond expression cannot be parsed.
 */
public class ParseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception with the given message.
     *
     * @param message what is wrong and where
     */
    public ParseException(String message) {
        super(message);
    }
}
