/* Working replacement for the toolkit's bicyclo (syn/anti) stereo descriptor (beldetia.struc.BicycloStereoDescriptor),
   written from its callers in beldetia SSS. */
package beldetia.struc;

import java.util.Arrays;

/**
 * Bicyclo stereo of a bridge atom substituent: towards the higher bridge (4), towards the lower bridge (5) or either (6).
 */
public class BicycloStereoDescriptor {

    private final int stereoValue;
    private final int[] highBridgeAtomIndexes;
    private final int[] lowBridgeAtomIndexes;

    /**
     * @param stereoValue 4 towards the higher bridge, 5 towards the lower bridge, 6 either
     * @param highBridgeAtomIndexes the atoms of the higher bridge
     * @param lowBridgeAtomIndexes the atoms of the lower bridge
     */
    public BicycloStereoDescriptor(int stereoValue, int[] highBridgeAtomIndexes, int[] lowBridgeAtomIndexes) {
        this.stereoValue = stereoValue;
        this.highBridgeAtomIndexes = highBridgeAtomIndexes;
        this.lowBridgeAtomIndexes = lowBridgeAtomIndexes;
    }

    /**
     * @return 4 towards the higher bridge, 5 towards the lower bridge, 6 either
     */
    public int getStereoValue() {
        return stereoValue;
    }

    /**
     * @return the atoms of the higher bridge
     */
    public int[] getHighBridgeAtomIndexes() {
        return highBridgeAtomIndexes;
    }

    /**
     * @return the atoms of the lower bridge
     */
    public int[] getLowBridgeAtomIndexes() {
        return lowBridgeAtomIndexes;
    }

    @Override
    public String toString() {
        return stereoValue + " high " + Arrays.toString(highBridgeAtomIndexes) + " low " + Arrays.toString(lowBridgeAtomIndexes);
    }
}
