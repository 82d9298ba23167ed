/* Working replacement for the toolkit's licensable interface (beldetia.license.Licensable), written from its callers in beldetia SSS. */
package beldetia.license;

/**
 * A component whose use needs a licence.
 */
public interface Licensable {

    /**
     * @return true if the component may be used
     */
    boolean isLicensed();

    /**
     * Sets the environment string passed to the licence check.
     * @param licenseEnvironment the environment
     */
    void setLicenseEnvironment(String licenseEnvironment);
}
