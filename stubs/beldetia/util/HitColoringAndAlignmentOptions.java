/* Plain stand-in for the toolkit's hit display options (beldetia.util.HitColoringAndAlignmentOptions), written from its callers in
   beldetia SSS: it only holds the colouring switch; hit colouring is for display and takes no part in searching. */
package beldetia.util;

/**
 * Options of hit colouring for display.
 */
public class HitColoringAndAlignmentOptions {
    private boolean coloringEnabled;

    /**
     * Creates options with colouring disabled.
     */
    public HitColoringAndAlignmentOptions() {
    }

    /**
     * Switches hit colouring on or off.
     * @param coloringEnabled true to colour hits
     */
    public void setColoringEnabled(boolean coloringEnabled) {
        this.coloringEnabled = coloringEnabled;
    }
}
