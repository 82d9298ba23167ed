/* Working replacement for the toolkit's molecule format error (beldetia.formats.MolFormatException), written from its callers
   in beldetia SSS. */
package beldetia.formats;

import java.io.IOException;

/**
 * Thrown when a molecule file or string cannot be read.
 */
public class MolFormatException extends IOException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason
     */
    public MolFormatException(String message) {
        super(message);
    }

    /**
     * @param message the reason
     * @param cause the underlying error
     */
    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
