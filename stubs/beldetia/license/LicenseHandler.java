/* Plain stand-in for the toolkit's licence server (beldetia.license.LicenseHandler), written from its callers in beldetia SSS.
   It ALWAYS refuses: isLicensed answers false and checkLicense throws LicenseException for every product and environment.
   No key, setting, environment string or class passes it. */
package beldetia.license;

/**
 * Licence check that refuses every product.
 */
public class LicenseHandler {
    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    /**
     * @return the shared handler
     */
    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /**
     * Tells whether a product is licensed. Always false: there is no licence.
     * @param product the product name, e.g. "Structure Search"
     * @param environment the licence environment (ignored)
     * @return false
     */
    public boolean isLicensed(String product, String environment) {
        return false;
    }

    /**
     * Checks the licence of a product. Always refuses.
     * @param product the product name, e.g. "Structure Search"
     * @param environment the licence environment (ignored)
     * @throws LicenseException always
     */
    public void checkLicense(String product, String environment) {
        throw new LicenseException(product + ": no licence");
    }
}
