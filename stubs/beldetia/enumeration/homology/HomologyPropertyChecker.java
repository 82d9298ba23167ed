/* Working replacement for the toolkit's homology property checks (beldetia.enumeration.homology.HomologyPropertyChecker), written from
   its callers in beldetia SSS. An unrestricted property passes; checking a restricted property against the matched structure is not
   available (UnsupportedOperationException). */
package beldetia.enumeration.homology;

import beldetia.struc.MolAtom;

/**
 * Checks the properties of a homology group against the structure it matches.
 */
public class HomologyPropertyChecker {

    private HomologyPropertyChecker() {
    }

    private static UnsupportedOperationException notAvailable() {
        return new UnsupportedOperationException("Homology property check: not available");
    }

    /**
     * Tells whether the group has properties that cannot apply to it.
     * @param hp the properties
     * @param atom the homology atom
     * @return false for an empty property set
     */
    public static boolean hasNonApplicableProperties(HomologyProperties hp, MolAtom atom) {
        if (hp.isEmpty()) {
            return false;
        }
        throw notAvailable();
    }

    /**
     * Checks the text note conditions of the group on a matched part.
     * @param hp the properties
     * @param sc the structure data
     * @param part the matched part index
     * @return true for an empty property set
     */
    public static boolean isTextNoteOK(HomologyProperties hp, HomologyPropertyStructureClassifier sc, int part) {
        if (hp.isEmpty()) {
            return true;
        }
        throw notAvailable();
    }

    /**
     * Checks the deuterium and tritium counts of a matched part.
     * @param hp the properties
     * @param sc the structure data
     * @param part the matched part index
     * @param partial true while the part is still growing
     * @return true if both counts are unrestricted
     */
    public static boolean isDTCountOK(HomologyProperties hp, HomologyPropertyStructureClassifier sc, int part, boolean partial) {
        if (hp.getNumberOfDeuteriums() == null && hp.getNumberOfTritiums() == null) {
            return true;
        }
        throw notAvailable();
    }

    /**
     * Checks the branching of a matched part.
     * @param hp the properties
     * @param sc the structure data
     * @param part the matched part index
     * @return true if the branching is unrestricted
     */
    public static boolean isBranchingOK(HomologyProperties hp, HomologyPropertyStructureClassifier sc, int part) {
        if (hp.getBranching() == null) {
            return true;
        }
        throw notAvailable();
    }

    /**
     * Checks the size (carbon count) of a matched part.
     * @param hp the properties
     * @param sc the structure data
     * @param part the matched part index
     * @return true if the size is unrestricted
     */
    public static boolean isSizeOK(HomologyProperties hp, HomologyPropertyStructureClassifier sc, int part) {
        if (hp.getNumberOfCarbonAtoms() == null) {
            return true;
        }
        throw notAvailable();
    }

    /**
     * Checks the ring properties of a matched ring.
     * @param hp the properties
     * @param sc the structure data
     * @param ring the matched ring index
     * @return true for an empty property set
     */
    public static boolean isRingPropOK(HomologyProperties hp, HomologyPropertyStructureClassifier sc, int ring) {
        if (hp.isEmpty()) {
            return true;
        }
        throw notAvailable();
    }
}
