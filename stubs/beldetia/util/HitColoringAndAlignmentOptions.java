/* Plain stand-in for the toolkit's hit display options (beldetia.util.HitColoringAndAlignmentOptions), written from its callers in
   beldetia SSS: hit colouring is for display and takes no part in searching, so the colouring switch is accepted and not kept. */
package beldetia.util;

/**
 * Options of hit colouring for display.
 */
public class HitColoringAndAlignmentOptions {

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
    }
}
