package beldetia.sss.search.rg;

import beldetia.sss.search.SearchHit;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A member of an R-group definition with its hits in the current target.
 * The member molecule holds an attachment point atom (atomic number 138) per attachment;
 * these "outer" atoms stand for the root atom the member is bonded to, their ligands are the
 * "inner" atoms.
 */
public class RgMember {

    private Molecule molecule;
    private int[] innerAtoms = new int[] {-1, -1};
    private int[] outerAtoms = new int[] {-1, -1};

    private List<SearchHit> groupHits = new ArrayList<SearchHit>();
    private List<SearchHit> singleHits = new ArrayList<SearchHit>();
    private int[][] singleHitArrays = null;
    private List<Hashtable<String, Boolean>> stereoList = new ArrayList<Hashtable<String, Boolean>>();

    /**
     * Creates a member.
     *
     * @param molecule the member molecule with its attachment point atoms
     */
    public RgMember(Molecule molecule) {
        this.molecule = molecule;
        for (int i = 0, count = molecule.getAtomCount(); i < count; i++) {
            MolAtom atom = molecule.getAtom(i);
            if (atom.getAtno() != 138) {
                continue;
            }
            int order = atom.getRgroupAttachmentPointOrder();
            int pos = (order == 1 || order == 2) ? order - 1 : (outerAtoms[0] == -1 ? 0 : 1);
            outerAtoms[pos] = i;
            innerAtoms[pos] = atom.getBondCount() > 0 ? molecule.indexOf(atom.getLigand(0)) : -1;
        }
    }

    /**
     * @return the member molecule
     */
    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * @return per attachment position the index of the member atom bonded to the root, -1 if none
     */
    public int[] getAttachmentInnerAtomIndexes() {
        return innerAtoms;
    }

    /**
     * @return per attachment position the index of the attachment point atom, -1 if none
     */
    public int[] getAttachmentOuterAtomIndexes() {
        return outerAtoms;
    }

    /**
     * Removes the hits of the previous target.
     */
    public void clearHits() {
        groupHits.clear();
        singleHits.clear();
        singleHitArrays = null;
        stereoList = new ArrayList<Hashtable<String, Boolean>>();
    }

    /**
     * Adds a hit of the member molecule in the target.
     *
     * @param hit the hit, indexed by member atom
     */
    public void addHit(SearchHit hit) {
        groupHits.add(hit);
        int[][] groupHit = hit.getGroupHit();
        List<int[]> reduced = new ArrayList<int[]>();
        for (int i = 0; i < groupHit.length; i++) {
            if (i != outerAtoms[0] && i != outerAtoms[1]) {
                reduced.add(groupHit[i]);
            }
        }
        singleHits.add(new SearchHit(reduced.toArray(new int[reduced.size()][])));
        singleHitArrays = null;
    }

    /**
     * @return the hits as found, the attachment point atoms included
     */
    public List<SearchHit> getGroupHits() {
        return groupHits;
    }

    /**
     * @return the hits without the attachment point atoms, in the order of {@link #getGroupHits()}
     */
    public List<SearchHit> getSingleHits() {
        return singleHits;
    }

    /**
     * @return the single hit arrays of {@link #getSingleHits()}
     */
    public int[][] getSingleHitArrays() {
        if (singleHitArrays == null) {
            singleHitArrays = new int[singleHits.size()][];
            for (int i = 0; i < singleHitArrays.length; i++) {
                singleHitArrays[i] = singleHits.get(i).getSingleHit();
            }
        }
        return singleHitArrays;
    }

    /**
     * Sets the stereo matching directions of the hits, in the order of the hits.
     *
     * @param stereoList the directions per hit
     */
    public void setStereoList(List<Hashtable<String, Boolean>> stereoList) {
        this.stereoList = stereoList;
    }

    /**
     * @return the stereo matching directions per hit
     */
    public List<Hashtable<String, Boolean>> getStereoList() {
        return stereoList;
    }
}
