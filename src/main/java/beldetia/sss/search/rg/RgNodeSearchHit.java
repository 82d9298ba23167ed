package beldetia.sss.search.rg;

import beldetia.sss.search.SearchHit;

/**
 * A hit of an R-group member at an R-node: the member's hit and, per attachment position,
 * the target atoms and bond that join it to the root's hit.
 */
public class RgNodeSearchHit {

    /**
     * The "unmatched" candidate of a node: an empty hit with no bonds.
     */
    public static final RgNodeSearchHit DUMMY_HIT = new RgNodeSearchHit();

    /** The member's hit without its attachment point atoms. */
    public SearchHit searchHit;

    /** The member whose hit this is. */
    public RgMember member;

    /** Per attachment position: the target atom of the member bonded to the root. */
    public int[] connectingAtoms;

    /** Per attachment position: the target atom of the root the member is bonded to. */
    public int[] outerAtoms;

    /** Per attachment position: the target bond joining the member to the root. */
    public int[] bondIndexes;

    /**
     * Creates a node hit.
     *
     * @param searchHit the member's hit without its attachment point atoms
     * @param attachmentCount the number of attachment positions of the node
     */
    public RgNodeSearchHit(SearchHit searchHit, int attachmentCount) {
        this.searchHit = searchHit;
        connectingAtoms = new int[attachmentCount];
        outerAtoms = new int[attachmentCount];
        bondIndexes = new int[attachmentCount];
    }

    private RgNodeSearchHit() {
        searchHit = new SearchHit(new int[0][]);
        connectingAtoms = new int[] {-1, -1};
        outerAtoms = new int[] {-1, -1};
        bondIndexes = new int[0];
    }
}
