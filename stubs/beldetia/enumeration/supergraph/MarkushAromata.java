/* Working replacement for the toolkit's Markush aromatization (beldetia.enumeration.supergraph.MarkushAromata), written from its callers
   in beldetia SSS. Rings whose aromaticity depends on the elements of atom lists are decided by aromatizing each choice through CDK;
   rings closed only across R-group members are not examined. */
package beldetia.enumeration.supergraph;

import beldetia.enumeration.AromUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;

/**
 * Aromatizes Markush structures.
 */
public class MarkushAromata {

    /** Above this number of element choices a ring is not examined. */
    private static final int MAX_CHOICES = 256;

    /**
     * Creates the aromatizer.
     */
    public MarkushAromata() {
    }

    /**
     * Aromatizes a Markush structure in place: the root, the R-group members and the rings whose atom lists give aromatic rings
     * for every choice of elements. A ring aromatic for some choices only is left as drawn and its atoms are marked (atom property
     * {@link AromUtil#AMBIGUOUS_AROMATIC_RING_PROPERTY}, marker "ambarom" and the ring number counted from 1).
     * @param mol the Markush structure
     * @return the graph union atom indexes of each ambiguous aromatic ring
     */
    public int[][] aromatize(Molecule mol) {
        MoleculeGraph union = mol.getGraphUnion();
        int[] drawn = new int[union.getBondCount()];
        for (int i = 0; i < drawn.length; i++) {
            drawn[i] = union.getBond(i).getType();
        }
        mol.aromatize();
        ArrayList<int[]> ambiguous = new ArrayList<int[]>();
        for (int[] ring : union.getSSSR()) {
            ArrayList<Integer> lists = new ArrayList<Integer>();
            int choices = 1;
            for (int i : ring) {
                MolAtom a = union.getAtom(i);
                if (a.getAtno() == 128 && a.getList() != null) {
                    lists.add(i);
                    choices *= a.getList().length;
                }
            }
            if (lists.isEmpty() || choices > MAX_CHOICES) {
                continue;
            }
            // CDK takes a list atom for an aromatic any atom: the ring is decided by its choices instead
            for (int i = 0; i < ring.length; i++) {
                MolBond b = union.getAtom(ring[i]).getBondTo(union.getAtom(ring[(i + 1) % ring.length]));
                b.setType(drawn[union.indexOf(b)]);
            }
            int aromatic = 0;
            for (int c = 0; c < choices; c++) {
                if (isAromaticRing(union, ring, lists, c)) {
                    aromatic++;
                }
            }
            if (aromatic == choices) {
                for (int i = 0; i < ring.length; i++) {
                    MolBond b = union.getAtom(ring[i]).getBondTo(union.getAtom(ring[(i + 1) % ring.length]));
                    if (b.getType() == 1 || b.getType() == 2) {
                        b.setType(4);
                    }
                }
            } else if (aromatic > 0) {
                ambiguous.add(ring);
                String marker = AromUtil.MARKER_PREFIX + ambiguous.size();
                for (int i : ring) {
                    MolAtom a = union.getAtom(i);
                    Object old = a.getProperty(AromUtil.AMBIGUOUS_AROMATIC_RING_PROPERTY);
                    a.putProperty(AromUtil.AMBIGUOUS_AROMATIC_RING_PROPERTY, old == null ? marker : old + "," + marker);
                }
            }
        }
        return ambiguous.toArray(new int[ambiguous.size()][]);
    }

    /** Aromatizes a copy with the given choice of elements for the list atoms of the ring and tells whether the ring is aromatic. */
    private static boolean isAromaticRing(MoleculeGraph union, int[] ring, ArrayList<Integer> lists, int choice) {
        Molecule copy = new Molecule();
        union.clonecopy(copy);
        for (int i : lists) {
            MolAtom a = copy.getAtom(i);
            int[] elements = a.getList();
            a.setAtno(elements[choice % elements.length]);
            a.setList(null);
            choice /= elements.length;
            a.valenceCheck();
        }
        copy.aromatize();
        for (int i = 0; i < ring.length; i++) {
            if (copy.getAtom(ring[i]).getBondTo(copy.getAtom(ring[(i + 1) % ring.length])).getType() != 4) {
                return false;
            }
        }
        return true;
    }
}
