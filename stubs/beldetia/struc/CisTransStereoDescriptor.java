/* Working replacement for the toolkit's cis/trans stereo descriptor (beldetia.struc), written from the callers of
   the stereo descriptors in beldetia SSS. */
package beldetia.struc;

/**
 * Cis/trans stereo of a double bond or of a cumulene with an odd number of double bonds. The pillars are the two terminal
 * atoms; the value tells whether their first ligands are on the same side.
 */
public class CisTransStereoDescriptor extends TwoPartStereoDescriptor {

    /**
     * @param value the stereo value
     * @param first the first terminal atom with its ligands
     * @param second the second terminal atom with its ligands
     */
    public CisTransStereoDescriptor(CIPValue.CisTransStereoValue value, StereoActivePart first, StereoActivePart second) {
        super(CIPType.CISTRANS, value, first, second);
    }
}
