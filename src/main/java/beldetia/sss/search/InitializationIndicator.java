/*
 * Holds one flag for each kind of precomputed molecule property a search may need, so callers set
 * only what they require and can merge the needs of several sources before initialising. All flags
 * start false. fill ORs another indicator's flags into this one, clear resets all fourteen, and
 * isAnythingNeeded tells a caller whether any work is needed at all.
 */
package beldetia.sss.search;

public class InitializationIndicator {

    public boolean isAromaticityNeeded = false;
    public boolean isChiralityNeeded = false;
    public boolean isMapNeeded = false;
    public boolean isHydrogenCountNeeded = false;
    public boolean isRingMembershipNeeded = false;
    public boolean isRingCountNeeded = false;
    public boolean isRingBondCountNeeded = false;
    public boolean isExplicitConnectionsNeeded = false;
    public boolean isValenceNeeded = false;
    public boolean isConnectionNeeded = false;
    public boolean isRingSizeNeeded = false;
    public boolean isAllHydrogensNeeded = false;
    public boolean isDoubleBondStereoNeeded = false;
    public boolean isComponentNumberNeeded = false;


    /**
     * True when at least one of the fourteen flags is set; a new or cleared indicator gives false.
     */
    public boolean isAnythingNeeded() {
        return isAromaticityNeeded || isChiralityNeeded || isMapNeeded
                || isHydrogenCountNeeded || isRingMembershipNeeded || isRingCountNeeded
                || isRingBondCountNeeded || isExplicitConnectionsNeeded || isValenceNeeded
                || isConnectionNeeded || isRingSizeNeeded || isAllHydrogensNeeded
                || isDoubleBondStereoNeeded || isComponentNumberNeeded;
    }


    /**
     * Merges by OR: a flag already true stays true, and a false one takes its value from i. For
     * example, if this has only aromaticity set and i has only chirality, both end up set. Fields
     * are read from i directly, so i must not be null.
     */
    public void fill(final InitializationIndicator i) {
        isAromaticityNeeded |= i.isAromaticityNeeded;
        isChiralityNeeded |= i.isChiralityNeeded;
        isConnectionNeeded |= i.isConnectionNeeded;
        isExplicitConnectionsNeeded |= i.isExplicitConnectionsNeeded;
        isHydrogenCountNeeded |= i.isHydrogenCountNeeded;
        isMapNeeded |= i.isMapNeeded;
        isRingCountNeeded |= i.isRingCountNeeded;
        isRingBondCountNeeded |= i.isRingBondCountNeeded;
        isRingMembershipNeeded |= i.isRingMembershipNeeded;
        isRingSizeNeeded |= i.isRingSizeNeeded;
        isValenceNeeded |= i.isValenceNeeded;
        isAllHydrogensNeeded |= i.isAllHydrogensNeeded;
        isDoubleBondStereoNeeded |= i.isDoubleBondStereoNeeded;
        isComponentNumberNeeded |= i.isComponentNumberNeeded;
    }


    public void clear() {
        isAromaticityNeeded = false;
        isChiralityNeeded = false;
        isConnectionNeeded = false;
        isExplicitConnectionsNeeded = false;
        isHydrogenCountNeeded = false;
        isMapNeeded = false;
        isRingCountNeeded = false;
        isRingBondCountNeeded = false;
        isRingMembershipNeeded = false;
        isRingSizeNeeded = false;
        isValenceNeeded = false;
        isAllHydrogensNeeded = false;
        isDoubleBondStereoNeeded = false;
        isComponentNumberNeeded = false;
    }
}
