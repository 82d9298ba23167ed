/* Working replacement for the toolkit's import utilities for R-group attachments (beldetia.marvin.util.MolImportUtil),
   written from its callers in beldetia SSS. In this model an R-group attachment point is an explicit atom 138 bound to the
   member atom, with its order in getRgroupAttachmentPointOrder(); MolImporter reads M  APO that way. */
package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * R-group attachment helpers.
 */
public class MolImportUtil {

    private MolImportUtil() {
    }

    /**
     * Brings the R-group attachment points of a molecule into the explicit form (atoms 138). Attachment points are read
     * and created as atoms 138 already, so there is nothing left to convert.
     * @param mol the molecule
     */
    public static void convertRgroupAttachments(Molecule mol) {
        // attachment points are explicit 138 atoms in this model
    }

    /**
     * Counts the bonds of an atom together with its attachment points. Attachment points are bound 138 atoms, so this is
     * the bond count.
     * @param a the atom
     * @return the number of bonds and attachment points
     */
    public static int countBondsAndAttachments(MolAtom a) {
        return a.getBondCount();
    }

    /**
     * Counts the attachment points of an atom: its 138 ligands.
     * @param a the atom
     * @return the number of attachment points
     */
    public static int countSingleAtomAttachments(MolAtom a) {
        int n = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            if (a.getLigand(i).getAtno() == 138) {
                n++;
            }
        }
        return n;
    }

    /**
     * The attachment point orders of an atom in ascending order: the orders of its 138 ligands and its own orders as a ligand
     * of R atoms with more than one ligand, or for an attachment point atom its own order.
     * @param a the atom
     * @return the orders, empty if none
     */
    public static int[] getAttachmentOrders(MolAtom a) {
        if (a.getAtno() == 138) {
            return new int[] {a.getRgroupAttachmentPointOrder()};
        }
        int[] orders = new int[a.getBondCount()];
        int n = 0;
        for (int i = 0; i < a.getBondCount(); i++) {
            MolAtom ligand = a.getLigand(i);
            if (ligand.getAtno() == 138) {
                orders[n++] = ligand.getRgroupAttachmentPointOrder();
            } else if (ligand.getAtno() == 134 && ligand.getBondCount() > 1) {
                orders[n++] = ligand.getLigandOrder(a);
            }
        }
        orders = Arrays.copyOf(orders, n);
        Arrays.sort(orders);
        return orders;
    }
}
