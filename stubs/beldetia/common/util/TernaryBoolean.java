/* Working replacement for the toolkit's three-valued boolean (beldetia.common.util.TernaryBoolean), written from its callers in beldetia SSS. */
package beldetia.common.util;

/**
 * A boolean that may also be unknown.
 */
public enum TernaryBoolean {
    /** False. */
    FALSE,
    /** True. */
    TRUE,
    /** Not decided. */
    UNKNOWN
}
