package beldetia.sss.search;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue;

import java.util.Arrays;

/**
 * It contains the data belongs to a certain higher-order stereo feature
 * in a compact form.
 *
 */
public class HigherOrderStereoRecord {

    /**
     * For axial, atrop and cis/trans records, ligands[j] and otherLigands[j] belong to pillars[j],
     * and -1 marks an implicit H or an unfilled slot. Bicyclo records have the central atom as
     * their single pillar.
     */
    private HigherOrderStereoType type;

    /**
     * The stereo value of the stereo feature of this record.
     */
    CIPValue value;

    /**
     * The parsed descriptor for data in this record.
     */
    CIPStereoDescriptorIface descriptor;

    /**
     * Indexes of the most important atoms of the stereo feature.
     */
    int[] pillars = null;

    /**
     * the indexes of the ligands used for the stereo value
     */
    int[] ligands = null;

    /**
     * the indexes of the remaining ligands of the pillars
     */
    int[] otherLigands = null;

    HigherOrderStereoRecord(HigherOrderStereoType type, CIPValue value,
            int[] pillars, int[] ligands,
            int[] otherLigands, CIPStereoDescriptorIface d) {

        this.type = type;
        this.value = value;
        this.pillars = pillars;
        this.ligands = ligands;
        this.otherLigands = otherLigands;
        this.descriptor = d;
    }

    /**
     * Arrays are cloned so index mapping can rewrite them, while value and descriptor are shared.
     */
    HigherOrderStereoRecord(HigherOrderStereoRecord r) {
        this(r.getType(), r.value, r.pillars.clone(), r.ligands.clone(), r.otherLigands.clone(), r.descriptor);
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("Type:");
        sb.append(getType());
        sb.append(" value:");
        sb.append(this.value);
        sb.append(" pillars:");
        sb.append(Arrays.toString(this.pillars));
        sb.append(" ligands:");
        sb.append(Arrays.toString(this.ligands));
        sb.append(" otherLigands:");
        sb.append(Arrays.toString(this.otherLigands));

        return sb.toString();
    }

    public HigherOrderStereoType getType() {
        return type;
    }
}
