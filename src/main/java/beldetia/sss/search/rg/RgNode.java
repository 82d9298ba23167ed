package beldetia.sss.search.rg;

import java.util.ArrayList;
import java.util.List;

/**
 * An R-atom of the root structure of an R-group query (an "R-node"): the R-group it refers to,
 * its attachments to the root and the candidate hits of its R-group members found in the
 * current target.
 */
public class RgNode {

    /** The R-group number of the R-atom. */
    public int rGroupNo;

    /** Index of the R-atom in the query (the root structure with its R-atoms). */
    public int index;

    /** The rgsearch ID of the R-atom. */
    public int atomId;

    /** Number of bonds of the R-atom to the root (1 or 2). */
    public int attachmentCount;

    /**
     * For each attachment position: the rgsearch ID of the root atom bonded to the R-atom, or
     * <code>-(n + 1)</code> if the neighbour is the R-node of index <code>n</code>; 0 if not set.
     */
    public int[] attachmentIds = new int[2];

    /** For each attachment position: the type of the bond to the root. */
    public int[] bondTypes = new int[2];

    /**
     * For each attachment position: cis/trans constraints of the double bond at the root neighbour,
     * as <code>{ctparity, id of neighbour, id of double bond partner, id of other ligand, arm}</code>.
     */
    public List<List<int[]>> stereoConstraints = new ArrayList<List<int[]>>();

    /**
     * For each attachment position: the same kind of constraints where the other ligand is an R-node;
     * element 3 then holds the R-node index + 1.
     */
    public List<List<int[]>> reverseStereoConstraints = new ArrayList<List<int[]>>();

    /** True if a hit of this node conflicts with a hit of another node. */
    public boolean hasConflict = false;

    private List<RgNodeSearchHit> hits = new ArrayList<RgNodeSearchHit>();

    /**
     * Creates a node.
     *
     * @param rgroupId the R-group number of the R-atom
     */
    public RgNode(int rgroupId) {
        rGroupNo = rgroupId;
        for (int i = 0; i < 2; i++) {
            stereoConstraints.add(new ArrayList<int[]>());
            reverseStereoConstraints.add(new ArrayList<int[]>());
        }
    }

    /**
     * Stores a ligand of the R-atom.
     *
     * @param pos the attachment position (0 or 1)
     * @param ligandId the rgsearch ID of the ligand, or <code>-(n + 1)</code> for R-node <code>n</code>
     * @param bondType the type of the bond to the ligand
     */
    public void addLigand(int pos, int ligandId, int bondType) {
        attachmentIds[pos] = ligandId;
        bondTypes[pos] = bondType;
    }

    /**
     * Adds a candidate hit; {@link RgNodeSearchHit#DUMMY_HIT} is added last and means "unmatched".
     *
     * @param hit the hit
     */
    public void addHit(RgNodeSearchHit hit) {
        hits.add(hit);
    }

    /**
     * @param i index of the candidate
     * @return the candidate hit
     */
    public RgNodeSearchHit getHit(int i) {
        return hits.get(i);
    }

    /**
     * @return the number of real hits (the dummy hit not counted)
     */
    public int getHitCount() {
        int count = hits.size();
        if (count > 0 && hits.get(count - 1) == RgNodeSearchHit.DUMMY_HIT) {
            count--;
        }
        return count;
    }

    /**
     * @return the number of candidates, the dummy hit included
     */
    public int getCandidateCount() {
        return hits.size();
    }

    /**
     * Removes the dummy hit if present.
     */
    public void removeDummyHit() {
        int count = hits.size();
        if (count > 0 && hits.get(count - 1) == RgNodeSearchHit.DUMMY_HIT) {
            hits.remove(count - 1);
        }
    }

    /**
     * Removes all candidates.
     */
    public void clearHits() {
        hits.clear();
    }
}
