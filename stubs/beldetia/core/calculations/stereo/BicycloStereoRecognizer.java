/* Plain stand-in for the toolkit's bicyclo (syn/anti) stereo recognizer
   (beldetia.core.calculations.stereo.BicycloStereoRecognizer), written from its callers in beldetia SSS:
   it recognizes no bicyclo stereo, so every molecule has no bicyclo descriptors. */
package beldetia.core.calculations.stereo;

import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.Molecule;

import java.util.HashMap;

/**
 * Bicyclo stereo recognizer. This stand-in finds no descriptors: both maps stay empty.
 */
public class BicycloStereoRecognizer {

    private final HashMap<Integer, BicycloStereoDescriptor[]> descriptors = new HashMap<Integer, BicycloStereoDescriptor[]>();
    private final HashMap<Integer, BicycloStereoDescriptor[]> localDescriptors =
            new HashMap<Integer, BicycloStereoDescriptor[]>();

    /**
     * Creates a recognizer.
     */
    public BicycloStereoRecognizer() {
    }

    /**
     * Recognizes the bicyclo stereo of the molecule. This stand-in finds none.
     * @param mol the molecule
     */
    public void calculateDescriptors(Molecule mol) {
        descriptors.clear();
        localDescriptors.clear();
    }

    /**
     * @return the descriptors by central atom index (global stereo model); always empty here
     */
    public HashMap<Integer, BicycloStereoDescriptor[]> getDescriptors() {
        return descriptors;
    }

    /**
     * @return the descriptors by central atom index (local stereo model); always empty here
     */
    public HashMap<Integer, BicycloStereoDescriptor[]> getLocalDescriptors() {
        return localDescriptors;
    }

    @Override
    public String toString() {
        return "BicycloStereoRecognizer" + descriptors;
    }
}
