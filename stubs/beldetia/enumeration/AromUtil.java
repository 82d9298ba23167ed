/* Working replacement for the toolkit's ambiguous aromaticity markers (beldetia.enumeration.AromUtil), written from its callers in beldetia SSS.
   The markers are written by MarkushAromata as the atom property AMBIGUOUS_AROMATIC_RING_PROPERTY. */
package beldetia.enumeration;

import beldetia.struc.MolAtom;

/**
 * Reads the markers of rings whose aromaticity depends on Markush choices.
 */
public class AromUtil {

    /** Atom property holding the ring markers of an atom, comma separated (e.g. "ambarom1,ambarom3"). */
    public static final String AMBIGUOUS_AROMATIC_RING_PROPERTY = "AMBIGUOUS_AROMATIC_RING";

    /** Prefix of a ring marker; the ring number follows it. */
    public static final String MARKER_PREFIX = "ambarom";

    private AromUtil() {
    }

    /**
     * Returns the first ambiguous aromatic ring marker of an atom.
     * @param atom the atom
     * @return the marker, or null if the atom is in no ambiguous aromatic ring
     */
    public static String getFirstAmbigAromRingMarker(MolAtom atom) {
        Object p = atom.getProperty(AMBIGUOUS_AROMATIC_RING_PROPERTY);
        if (p == null || p.toString().isEmpty()) {
            return null;
        }
        String s = p.toString();
        int comma = s.indexOf(',');
        return comma < 0 ? s : s.substring(0, comma);
    }

    /**
     * Returns the ring number of a marker.
     * @param marker the marker, e.g. "ambarom2"
     * @return the ring number, or -1 if the string is no marker
     */
    public static int getAmbigAromRingMarkerIndex(String marker) {
        if (marker == null || !marker.startsWith(MARKER_PREFIX)) {
            return -1;
        }
        try {
            return Integer.parseInt(marker.substring(MARKER_PREFIX.length()));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
