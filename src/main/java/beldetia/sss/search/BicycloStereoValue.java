/*
 * Lists bicyclo stereo CIP values, each tied to an integer code that fromCode looks up.
 */
package beldetia.sss.search;

import beldetia.struc.CIPStereoDescriptorIface;

public enum BicycloStereoValue implements CIPStereoDescriptorIface.CIPValue {
    TOWARDS_LOWER_BRIDGE(5),
    TOWARDS_HIGHER_BRIDGE(4),
    TOWARDS_EITHER_BRIDGE(6);

    private int code;

    BicycloStereoValue(int code) {
        this.code = code;
    }

    /**
     * Linear scan over the values; an unknown code returns null.
     */
    static BicycloStereoValue fromCode(int code) {
        for (BicycloStereoValue bicycloStereoValue : BicycloStereoValue.values()) {
            if (bicycloStereoValue.code == code) {
                return bicycloStereoValue;
            }
        }
        return null;
    }
}
