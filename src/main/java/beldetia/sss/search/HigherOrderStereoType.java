/*
 * Pairs each higher-order stereo kind with a CIP type and a fixed index, and maps a CIP type back
 * to its constant by a linear search over the constants.
 */
package beldetia.sss.search;

import beldetia.struc.CIPStereoDescriptorIface.CIPType;

public enum HigherOrderStereoType {
    TETRAHEDRAL(CIPType.TETRAHEDRAL, 0),
    CIS_TRANS(CIPType.CISTRANS, 1),
    AXIAL(CIPType.AXIAL, 2),
    ATROP(CIPType.ATROP, 3),
    /**
     * BICYCLO has no CIP type, so fromCIPType(null) returns it.
     */
    BICYCLO(null, 4);

    private final CIPType cipType;
    private final int index;


    private HigherOrderStereoType(final CIPType cipType, final int index) {
        this.cipType = cipType;
        this.index = index;
    }


    public static HigherOrderStereoType fromCIPType(final CIPType cipType) {
        for (final HigherOrderStereoType higherOrderStereoType : HigherOrderStereoType.values()) {
            if (higherOrderStereoType.getType() == cipType) {
                return higherOrderStereoType;
            }
        }

        // Reached by any CIP type that no constant above carries.
        throw new IllegalArgumentException("Unhandled cip stereo type: " + cipType);
    }


    public int getIndex() {
        return index;
    }


    public CIPType getType() {
        return cipType;
    }

}
