/* Working replacement for the toolkit's atropisomeric stereo descriptor (beldetia.struc), written from the callers of
   the stereo descriptors in beldetia SSS. */
package beldetia.struc;

/**
 * Atropisomeric stereo around a hindered single bond. The pillars are the two atoms of the bond; the value is ODD or EVEN
 * for the first ligands of the pillars.
 */
public class AtropStereoDescriptor extends TwoPartStereoDescriptor {

    /**
     * @param value the stereo value
     * @param first the first bond atom with its ligands
     * @param second the second bond atom with its ligands
     */
    public AtropStereoDescriptor(CIPValue.AtropStereoValue value, StereoActivePart first, StereoActivePart second) {
        super(CIPType.ATROP, value, first, second);
    }
}
