package beldetia.sss.search.tautomer;

import beldetia.core.calculations.BondClassifier;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.LinkedList;

/**
 * Searches for ring segments of alternating single and double bonds that start next to
 * a ring bond of type 0 and sets the bonds of such segments to aromatic when the segment
 * ends in a ring bond that is neither single, double nor triple.
 */
public class AlternatingRingSegmentConverter {

    Molecule molecule;
    BondClassifier bondClassifier;
    LinkedList<MolBond> path;
    boolean[] visitedBonds;

    public static void executeConversion(Molecule molecule) {
        if (molecule == null) {
            throw new IllegalArgumentException("The input molecule cannot be null.");
        }
        new AlternatingRingSegmentConverter(molecule).convertSegments();
    }

    private AlternatingRingSegmentConverter(Molecule molecule) {
        this.molecule = molecule;
        this.bondClassifier = new BondClassifier();
        this.bondClassifier.classify(this.molecule);
        // Indexed by bond index in the molecule. A flag is never cleared, so once a bond has been
        // put on a walked path it can no longer start or extend another segment.
        this.visitedBonds = new boolean[this.molecule.getBondCount()];
    }

    private void convertSegments() {
        int l = this.visitedBonds.length;
        for (int bIdx = 0; bIdx < l; bIdx++) {
            if (!this.visitedBonds[bIdx]) {
                MolBond b = this.molecule.getBond(bIdx);
                // Each start bond begins with an empty path, so bonds from an earlier start are
                // never set aromatic with this segment.
                this.path = new LinkedList<>();
                // single (1) or double (2) ring bond
                if ((b.getType() == 1 || b.getType() == 2) && isRingBond(b)) {
                    // The walk leads away from the atom that touches a type 0 ring bond. If both
                    // atoms touch one, only the walk from atom2 onwards runs.
                    if (hasRingBond(b.getAtom1())) {
                        extendSegment(b, b.getAtom2());
                    } else if (hasRingBond(b.getAtom2())) {
                        extendSegment(b, b.getAtom1());
                    }
                }
            }
        }
    }

    private void extendSegment(MolBond b, MolAtom a) {
        int type = b.getType();
        for (int bi = 0; bi < a.getBondCount(); bi++) {
            MolBond b1 = a.getBond(bi);
            // next bond must alternate, must not be triple (3) and must be an unvisited ring bond
            if (b1.getType() != type && b1.getType() != 3 && !this.visitedBonds[molecule.indexOf(b1)] && isRingBond(b1)) {
                // The current bond is pushed once for each qualifying neighbour bond and popped
                // below, so the path stays balanced across the loop.
                this.path.add(b);
                this.visitedBonds[molecule.indexOf(b)] = true;
                if (b1.getType() == 2 || b1.getType() == 1) {
                    extendSegment(b1, b1.getOtherAtom(a));
                } else {
                    // segment closed: mark the collected bonds as aromatic (4)
                    for (MolBond mb : this.path) {
                        mb.setType(4);
                    }
                }
                // Restores the path to the bonds before this one before the next neighbour bond is
                // tried.
                this.path.removeLast();
            }
        }
    }

    private boolean hasRingBond(MolAtom a) {
        for (int bi = 0; bi < a.getBondCount(); bi++) {
            MolBond b = a.getBond(bi);
            if (b.getType() == 0 && isRingBond(b)) {
                return true;
            }
        }
        return false;
    }

    private boolean isRingBond(MolBond b) {
        // The classifier is queried by atom index pair, not by bond.
        int idx1 = this.molecule.indexOf(b.getAtom1());
        int idx2 = this.molecule.indexOf(b.getAtom2());
        return this.bondClassifier.isRingBond(idx1, idx2);
    }

}
