/* Working replacement for the toolkit's axial stereo descriptor (beldetia.struc.AxialStereoDescriptor),
   written from its callers in beldetia SSS. */
package beldetia.struc;

/**
 * Axial stereo of an allene or of a cumulene with an even number of double bonds. The pillars are the two terminal atoms
 * of the cumulated double bonds; the value is ODD or EVEN for the first ligands of the pillars.
 */
public class AxialStereoDescriptor extends TwoPartStereoDescriptor {

    private final int centralAtomIndex;

    /**
     * @param value the stereo value
     * @param first the first terminal atom with its ligands
     * @param second the second terminal atom with its ligands
     * @param centralAtomIndex the index of the central atom of the cumulene
     */
    public AxialStereoDescriptor(CIPValue.AxialStereoValue value, StereoActivePart first, StereoActivePart second,
                                 int centralAtomIndex) {
        super(CIPType.AXIAL, value, first, second);
        this.centralAtomIndex = centralAtomIndex;
    }

    /**
     * @return the index of the central atom of the cumulene
     */
    public int getCentralAtomIndex() {
        return centralAtomIndex;
    }
}
