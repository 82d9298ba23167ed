/* Working replacement for the toolkit's licence error (beldetia.license.LicenseException), written from its callers in beldetia SSS. */
package beldetia.license;

/**
 * Thrown when a product is used without a licence. Unchecked.
 */
public class LicenseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason
     */
    public LicenseException(String message) {
        super(message);
    }
}
