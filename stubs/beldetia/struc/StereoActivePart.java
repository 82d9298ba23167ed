/* Working replacement for the toolkit's stereo active part (beldetia.struc.StereoActivePart),
   written from its callers in beldetia SSS. */
package beldetia.struc;

import java.util.Arrays;

/**
 * One end of a stereo descriptor: the stereo active (pillar) atom and its ligands outside the stereo unit, in the order the
 * descriptor's value refers to. An implicit hydrogen is not listed.
 */
public class StereoActivePart {

    private final int stereoActiveAtom;
    private final int[] ligands;

    /**
     * @param stereoActiveAtom the index of the pillar atom
     * @param ligands the indexes of its ligands outside the stereo unit
     */
    public StereoActivePart(int stereoActiveAtom, int[] ligands) {
        this.stereoActiveAtom = stereoActiveAtom;
        this.ligands = ligands;
    }

    /**
     * @return the index of the pillar atom
     */
    public int getStereoActiveAtom() {
        return stereoActiveAtom;
    }

    /**
     * @return the ligand indexes, the first one is the reference of the stereo value
     */
    public int[] getLigands() {
        return ligands;
    }

    @Override
    public String toString() {
        return stereoActiveAtom + Arrays.toString(ligands);
    }
}
