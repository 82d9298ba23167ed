/* Working replacement for the toolkit's homology group properties (beldetia.enumeration.homology.HomologyProperties), written from its
   callers in beldetia SSS. The properties of a homology atom are those it carries: the atom model holds no group restriction
   (the readers store none), so they are unrestricted. */
package beldetia.enumeration.homology;

import beldetia.common.util.IntRange;
import beldetia.struc.MolAtom;

/**
 * The restricting properties of a homology group (branching, carbon count, deuterium and tritium counts); null means unrestricted.
 */
public class HomologyProperties {

    /**
     * Branching of a chain group.
     */
    public enum BranchingType {
        /** Unbranched chain. */
        STRAIGHT,
        /** Branched chain. */
        BRANCHED
    }

    private BranchingType branching;
    private IntRange numberOfCarbonAtoms;
    private IntRange numberOfDeuteriums;
    private IntRange numberOfTritiums;

    /**
     * Creates the empty property set: nothing is restricted.
     */
    public HomologyProperties() {
    }

    /**
     * Reads the properties of a homology group atom: those it carries. The atom model holds no group restriction,
     * so nothing is restricted.
     * @param atom the homology atom
     */
    public HomologyProperties(MolAtom atom) {
    }

    /**
     * @return the branching, or null if unrestricted
     */
    public BranchingType getBranching() {
        return branching;
    }

    /**
     * @return the allowed carbon count, or null if unrestricted
     */
    public IntRange getNumberOfCarbonAtoms() {
        return numberOfCarbonAtoms;
    }

    /**
     * @return the allowed deuterium count, or null if unrestricted
     */
    public IntRange getNumberOfDeuteriums() {
        return numberOfDeuteriums;
    }

    /**
     * @return the allowed tritium count, or null if unrestricted
     */
    public IntRange getNumberOfTritiums() {
        return numberOfTritiums;
    }

    /**
     * @return true if no property is restricted
     */
    public boolean isEmpty() {
        return branching == null && numberOfCarbonAtoms == null && numberOfDeuteriums == null && numberOfTritiums == null;
    }
}
