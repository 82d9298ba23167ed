/* Working replacement for the toolkit's calculation plugin error (beldetia.marvin.plugin.PluginException), written from its callers in beldetia SSS. */
package beldetia.marvin.plugin;

/**
 * Thrown when a calculation plugin cannot handle its input.
 */
public class PluginException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param message the reason
     */
    public PluginException(String message) {
        super(message);
    }
}
