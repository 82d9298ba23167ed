/* Working replacement for the toolkit's higher order stereo descriptor interface (beldetia.struc.CIPStereoDescriptorIface),
   written from its callers in beldetia SSS. */
package beldetia.struc;

/**
 * A stereo descriptor of a molecule: its type, its value and the two stereo active parts (pillar atoms with their ligands)
 * the value refers to. The value is given for the first ligand of each part.
 */
public interface CIPStereoDescriptorIface {

    /**
     * Stereo descriptor types.
     */
    enum CIPType {
        /** Tetrahedral centre. */
        TETRAHEDRAL,
        /** Cis/trans arrangement (double bond or cumulene with an odd number of double bonds). */
        CISTRANS,
        /** Axial stereo of allenes and cumulenes with an even number of double bonds. */
        AXIAL,
        /** Atropisomerism around a single bond. */
        ATROP
    }

    /**
     * Marker of stereo values.
     */
    interface CIPValue {

        /** Parity of a tetrahedral centre. */
        enum TetrahedralStereoValue implements CIPValue {
            /** Odd parity. */
            ODD,
            /** Even parity. */
            EVEN
        }

        /** Parity of an axial (allene like) centre. */
        enum AxialStereoValue implements CIPValue {
            /** Odd parity. */
            ODD,
            /** Even parity. */
            EVEN
        }

        /** Parity of an atropisomeric bond. */
        enum AtropStereoValue implements CIPValue {
            /** Odd parity. */
            ODD,
            /** Even parity. */
            EVEN
        }

        /** Cis or trans arrangement of the first ligands of the two parts. */
        enum CisTransStereoValue implements CIPValue {
            /** The first ligands are on the same side. */
            CIS,
            /** The first ligands are on opposite sides. */
            TRANS
        }
    }

    /**
     * @return the descriptor type
     */
    CIPType getType();

    /**
     * @return the stereo value, given for the first ligand of each stereo active part
     */
    CIPValue getStereoValue();

    /**
     * @return the stereo active parts (two for cis/trans, axial and atropisomeric descriptors)
     */
    StereoActivePart[] getStereoActiveParts();

    /**
     * Tells whether the other descriptor describes the same stereo arrangement when the atoms of this descriptor are mapped
     * to the other's molecule.
     * @param other the other descriptor
     * @param map atom index map from this descriptor's molecule to the other's (-1 unmapped)
     * @return true if the mapped arrangement is the same
     */
    boolean equalsTo(CIPStereoDescriptorIface other, int[] map);
}
