package beldetia.sss.search;

import java.util.HashMap;
import java.util.Map;

/**
 * Encodes the neighbors of a query atom into an integer descriptor.
 * The descriptor encodes the number of neighbors. 1 byte is used for ecah
 * type of bond between the current atom and its neighbors. The first byte is
 * for aromatic bonds. The second byte is for single bonds. The third byte is 
 * for double bonds. The fourth byte is for the tripe bonds.
 *
 */
class SearchAtomDescriptor {

    /**
     * Neighbor counters are indexed 0..3 as aromatic, single, double and triple. Any bondType used
     * as an index must stay in that range.
     */
    private static final int BOND_TYPES = 4;
    
    private static final int AROMATIC = 0;
    private static final int SINGLE = 1;
    private static final int DOUBLE = 2;
    private static final int TRIPLE = 3;
    
    private static final int AROMATIC_MASK = 0xFF;
    private static final int SINGLE_MASK   = 0xFF00;
    private static final int DOUBLE_MASK   = 0xFF0000;
    /**
     * A descriptor with any bit in the top byte is a negative int.
     */
    private static final int TRIPLE_MASK   = 0xFF000000;
    
    /**
     * Covers all 32 bits, so it equals -1.
     */
    public static final int ALL_MASK = SINGLE_MASK | DOUBLE_MASK | TRIPLE_MASK | AROMATIC_MASK;
    
    /**
     * The lowest bit of each byte. It marks one more bond of that type in addToNeighborDescriptor.
     */
    private static final int AROMATIC_NEW = 1;
    private static final int SINGLE_NEW   = 1 << 8;
    private static final int DOUBLE_NEW   = 1 << 16;
    private static final int TRIPLE_NEW   = 1 << 24;
 
    /**
     * This is a descriptor of the neighbors of a query atom. Stores the atomno and counts
     * for bonds of the given type.
     */
    Map<Integer, Integer>[] neighborCounts = new HashMap[BOND_TYPES];
    
    /**
     * Initializes a new instance of <code>SearchAtomDescriptor</code>
     */
    public SearchAtomDescriptor() {
        super();
        for (int i = 0; i < BOND_TYPES; i++) {
            neighborCounts[i] = new HashMap<Integer, Integer>();
        }
    }
    
    /**
     * Adds a neighbors for the atom described by <code>SearchAtomDescriptor</code>.
     * @param bondType The type of bond connecting the atom and {@code neighbor}.
     * @param neighbor The array of {@code neighbor} atomnos.
     */
    public void addNeighbor(int bondType, int[] neighbor) {
        for (int n : neighbor) {
            addNeighbor(bondType, n);
        }
    }
    
    /**
     * Adds a neighbor for the atom described by this <code>SearchAtomDescriptor</code>. The bond
     * type, i.e. the descriptor of the bond connecting the atom and {@code neighbor}, is represented
     * by the {@code bondType} parameter.
     * @param bondType The type of bond connecting the atom and {@code neighbor}.
     * @param neighbor The atomno of the neighbor.
     */
    public void addNeighbor(int bondType, int neighbor) {
        // Codes 0 and 4–7 are counted under every type they may stand for: 0 under all four, 5
        // under single and double, 6 under aromatic and single, 7 under aromatic and double. Any
        // other code must be 1–3, or the array index fails.
        switch (bondType) {
            case 0:
                for (int i = 0; i < BOND_TYPES; i++) {
                    incrementCount(i, neighbor);
                }
                break;
            case 4:
                incrementCount(AROMATIC, neighbor);
                break;
            case 5:
                for (int i = 1; i < 3; i++) {
                    incrementCount(i, neighbor);
                }
                break;
            case 6:
                for (int i = 0; i < 2; i++) {
                    incrementCount(i, neighbor);
                }
                break;
            case 7:
                incrementCount(AROMATIC, neighbor);
                incrementCount(DOUBLE, neighbor);
                break;
            default:
                incrementCount(bondType, neighbor);
        }
    }
    
    private void incrementCount(int bondType, int atomno) {
        Integer count = neighborCounts[bondType].get(atomno);
        if (count == null) {
            neighborCounts[bondType].put(atomno, 1);
        } else {
            neighborCounts[bondType].put(atomno, count + 1);
        }
    }
    
    /**
     * Checks whether this <code>SearchAtomDescriptor</code> matches the given one. This descriptor matches
     * the given one, if each bond type in this descriptor is a subset of the bond type in the given
     * descriptor. (In other words, the given descriptor have at least as many neighbors as this one,
     * and the specified types are a superset the ones of this descriptor.)
     * @param searchAtomDescriptor The <code>SearchAtomDescriptor</code> to match.
     * @return true if this <code>SearchAtomDescriptor</code> is matching with {@code searchAtomDescriptor}.
     */
    public boolean isMatching(SearchAtomDescriptor searchAtomDescriptor) {
        for (int bondType = 0; bondType < BOND_TYPES; bondType++) {
            if (!matchesBondType(bondType, searchAtomDescriptor)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every atomno counted here must appear in the other descriptor at least as often. Extra
     * atomnos on the other side are allowed, so an empty descriptor matches anything.
     */
    private boolean matchesBondType(int bondType, SearchAtomDescriptor searchAtomDescriptor) {
        for (Map.Entry<Integer, Integer> e : neighborCounts[bondType].entrySet()) {
            Integer count = searchAtomDescriptor.neighborCounts[bondType].get(e.getKey());
            if (count == null || e.getValue() > count) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Converts the {@code atomnoDescriptor} atomic number descriptor by inserting the specified {@code bondType}.
     * The lowest byte represents the existence of an aromatic bond,
     * the second byte represents the existence of a single bond, the third byte represents the existence
     * of a double bond, and the fourth byte represents the existence of a triple bond. The bond type is
     * encoded with one in the right place.
     * @param atomnoDescriptor The neighbor atom descriptor to update.
     * @param bondType The type of bond connecting an atom to the atom being described by this <code>SearchAtomDescriptor</code>.
     * @return the updated descriptor
     */
    public static int addToNeighborDescriptor(int atomnoDescriptor, int bondType) {
        // Each byte records bonds of one type as a run of low bits. Adding single bonds to 0 gives
        // 0x100, then 0x300, then 0x700, and the byte stops changing at 0xFF after eight bonds.
        int newDescriptor;
        switch (bondType) {
            case 0:
                newDescriptor = ((atomnoDescriptor << 1 | AROMATIC_NEW)     & AROMATIC_MASK) |
                                ((atomnoDescriptor << 1 | SINGLE_NEW)     & SINGLE_MASK) |
                                ((atomnoDescriptor << 1 | DOUBLE_NEW)      & DOUBLE_MASK) |
                                ((atomnoDescriptor << 1 | TRIPLE_NEW)      & TRIPLE_MASK);
                break;
            case 1:
                newDescriptor = (atomnoDescriptor << 1 | SINGLE_NEW)     & SINGLE_MASK;
                break;
            case 2:
                newDescriptor = (atomnoDescriptor << 1 | DOUBLE_NEW)      & DOUBLE_MASK;
                break;
            case 3:
                newDescriptor = (atomnoDescriptor << 1 | TRIPLE_NEW)      & TRIPLE_MASK;
                break;
            case 4:
                newDescriptor = (atomnoDescriptor << 1 | AROMATIC_NEW)     & AROMATIC_MASK;
                break;
            case 5:
                newDescriptor = ((atomnoDescriptor << 1 | SINGLE_NEW)     & SINGLE_MASK) |
                                ((atomnoDescriptor << 1 | DOUBLE_NEW)      & DOUBLE_MASK);
                break;
            case 6:
                newDescriptor = ((atomnoDescriptor << 1 | AROMATIC_NEW)     & AROMATIC_MASK) |
                                ((atomnoDescriptor << 1 | SINGLE_NEW)     & SINGLE_MASK);
                break;
            case 7:
                newDescriptor = ((atomnoDescriptor << 1 | AROMATIC_NEW)     & AROMATIC_MASK) |
                                ((atomnoDescriptor << 1 | DOUBLE_NEW)      & DOUBLE_MASK);
                break;
            default:
                // Unknown bond types add nothing, so the descriptor is returned unchanged.
                newDescriptor = 0;
        }
        // ORing with the input keeps the other bytes. Bits are only ever added, never cleared.
        return newDescriptor | atomnoDescriptor; 
    }
    
}
