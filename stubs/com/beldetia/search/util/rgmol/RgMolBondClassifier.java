/* Working replacement for the toolkit's R-group molecule ring classifier (com.beldetia.search.util.rgmol.RgMolBondClassifier), written
   from its callers in beldetia SSS. */
package com.beldetia.search.util.rgmol;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Ring membership of the bonds of an R-group molecule, where a ring may close through R-group members.
 * <p>
 * A walk of R atoms chooses, for each of its R atoms, the member that holds the next element of the walk; that member replaces
 * the R atom, bonded through its attachment points to the R atom's ligands of the same order. R atoms off the walk stay as
 * atoms: a ring through such an R atom closes if every member has attachment points of the orders of its ligands, may close
 * (UNKNOWN) if only some have.
 */
public class RgMolBondClassifier {

    private Molecule markush;

    /**
     * Creates the classifier.
     */
    public RgMolBondClassifier() {
    }

    /**
     * Sets the R-group molecule to classify.
     * @param markush the R-group molecule (or any molecule: then only its own rings count)
     */
    public void classify(Molecule markush) {
        this.markush = markush;
    }

    /**
     * Tells whether a bond is a ring bond in the structure chosen by a walk of R atoms.
     * @param a graph union index of one atom
     * @param b graph union index of the other atom (a ligand of the R atom a member atom replaces, an R atom off the walk, or the
     * atom of the next copy of a repeated unit)
     * @param walk the graph union indexes of the R atoms leading to the bond (a further last element is ignored)
     * @return TRUE, FALSE, or UNKNOWN if it depends on the members of an R atom off the walk or the two atoms are not bonded (nor
     * copies of a repeated unit)
     */
    public TernaryBoolean getRingmembershipOfBond(int a, int b, int[] walk) {
        int n = markush.getAtomCount();
        List<List<Integer>> adj = new ArrayList<List<Integer>>();
        for (int i = 0; i < n; i++) {
            adj.add(new ArrayList<Integer>());
        }
        BitSet chosen = new BitSet(n);
        ArrayList<MoleculeGraph> parts = new ArrayList<MoleculeGraph>();
        parts.add(markush instanceof RgMolecule ? ((RgMolecule) markush).getRoot() : markush);
        for (int k = 0; k + 1 < walk.length; k++) {
            MolAtom r = markush.getAtom(walk[k]);
            if (r.getAtno() != 134) {
                continue;
            }
            chosen.set(walk[k]);
            MoleculeGraph member = markush.getAtom(walk[k + 1]).getParent();
            parts.add(member);
            boolean attached = false;
            for (int i = 0; i < member.getAtomCount(); i++) {
                MolAtom ap = member.getAtom(i);
                if (ap.getAtno() == 138 && ap.getBondCount() > 0) {
                    attached = true;
                    for (int j = 0; j < r.getBondCount(); j++) {
                        if (r.getLigandOrder(r.getLigand(j)) == ap.getRgroupAttachmentPointOrder()) {
                            link(adj, markush.indexOf(r.getLigand(j)), markush.indexOf(ap.getLigand(0)));
                        }
                    }
                }
            }
            if (!attached && member.getAtomCount() > 0 && r.getBondCount() > 0) {
                link(adj, markush.indexOf(r.getLigand(0)), markush.indexOf(member.getAtom(0)));
            }
        }
        for (MoleculeGraph part : parts) {
            for (int i = 0; i < part.getBondCount(); i++) {
                MolBond bond = part.getBond(i);
                int x = markush.indexOf(bond.getAtom1());
                int y = markush.indexOf(bond.getAtom2());
                if (!chosen.get(x) && !chosen.get(y) && bond.getAtom1().getAtno() != 138 && bond.getAtom2().getAtno() != 138) {
                    link(adj, x, y);
                }
            }
        }
        if (!adj.get(a).contains(b)) {
            // copies of a repeated unit (a link atom, or the tail and the head of a repeating unit) bonded to each other: their
            // bond lies on the path of the unit's outer bonds, so it is a ring bond if they are
            MolAtom x = markush.getAtom(a);
            Sgroup unit = null;
            for (Sgroup sg : markush.findAllSgroupContaining(x)) {
                unit = sg instanceof RepeatingUnitSgroup && sg.hasAtom(markush.getAtom(b)) ? sg : unit;
            }
            for (int i = 0; (unit != null || a == b && x.isLinkNode()) && i < x.getBondCount(); i++) {
                if (unit == null || !unit.hasAtom(x.getLigand(i))) {
                    return getRingmembershipOfBond(a, markush.indexOf(x.getLigand(i)), walk);
                }
            }
            return TernaryBoolean.UNKNOWN;
        }
        BitSet partial = new BitSet(n);
        for (int i = 0; i < n; i++) {
            if (!chosen.get(i) && !isBridging(markush.getAtom(i))) {
                partial.set(i);
            }
        }
        if (isRingBond(adj, a, b, partial)) {
            return TernaryBoolean.TRUE;
        }
        return isRingBond(adj, a, b, new BitSet(n)) ? TernaryBoolean.UNKNOWN : TernaryBoolean.FALSE;
    }

    /**
     * Tells whether a ring passes through the atom whatever the members: false only for an R atom off the walk through which a
     * ring passes for some members only (some member lacks an attachment point of the order of one of its ligands).
     */
    private boolean isBridging(MolAtom r) {
        if (r.getAtno() != 134 || r.getBondCount() < 2 || !(markush instanceof RgMolecule)) {
            return true;
        }
        RgMolecule rg = (RgMolecule) markush;
        int g = rg.findRgroupIndex(r.getRgroup());
        for (int m = 0; g >= 0 && m < rg.getRgroupMemberCount(g); m++) {
            Molecule member = rg.getRgroupMember(g, m);
            for (int order = 1; order <= r.getBondCount(); order++) {
                boolean found = false;
                for (int i = 0; i < member.getAtomCount(); i++) {
                    MolAtom ap = member.getAtom(i);
                    found |= ap.getAtno() == 138 && ap.getBondCount() > 0 && ap.getRgroupAttachmentPointOrder() == order;
                }
                if (!found) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Tells whether b is still reached from a without their bond, never passing the blocked atoms. */
    private static boolean isRingBond(List<List<Integer>> adj, int a, int b, BitSet blocked) {
        if (blocked.get(b)) {
            return false;
        }
        BitSet seen = new BitSet(adj.size());
        ArrayDeque<Integer> queue = new ArrayDeque<Integer>();
        seen.set(a);
        queue.add(a);
        while (!queue.isEmpty()) {
            int x = queue.poll();
            for (int y : adj.get(x)) {
                if (x == a && y == b || seen.get(y) || blocked.get(y)) {
                    continue;
                }
                if (y == b) {
                    return true;
                }
                seen.set(y);
                queue.add(y);
            }
        }
        return false;
    }

    private static void link(List<List<Integer>> adj, int x, int y) {
        adj.get(x).add(y);
        adj.get(y).add(x);
    }
}
