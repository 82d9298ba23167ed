/* Working replacement for the toolkit's stereo constants (beldetia.struc.StereoConstants), written from its callers in beldetia SSS. */
package beldetia.struc;

/**
 * Marker for classes working with stereo codes; the search code uses the literal values (parity 0 none, 1 odd,
 * 2 even, 3 either; cis 0x40, trans 0x80, either 0x100, unknown 0x200; wedges 0x10, 0x20, wavy 0x30).
 */
public interface StereoConstants {
}
