/* Working replacement for the toolkit's Markush feature helpers (beldetia.enumeration.ExpansionUtil), written from its callers in beldetia SSS. */
package beldetia.enumeration;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Finds the Markush features of a molecule: R-groups, atom lists, bond lists, link nodes, repeating units with a repetition range
 * and multicentre (position variation) S-groups.
 */
public class ExpansionUtil {

    private ExpansionUtil() {
    }

    /**
     * Tells whether a bond is a bond list: a bond whose order is a choice (single or double, single or aromatic,
     * double or aromatic: types 5, 6, 7).
     * @param bond the bond
     * @return true for a bond list
     */
    public static boolean isBondList(MolBond bond) {
        int type = bond.getType();
        return type == 5 || type == 6 || type == 7;
    }

    /**
     * Tells whether the molecule has a Markush feature other than homology groups: R-groups, atom lists or NOT lists,
     * bond lists, link nodes, repeating units with a repetition range, or multicentre S-groups.
     * @param mol the molecule
     * @return true if it has such a feature
     */
    public static boolean isMarkushMoleculeExceptHomology(Molecule mol) {
        if (mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupCount() > 0) {
            return true;
        }
        MoleculeGraph g = mol.getGraphUnion();
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            int atno = a.getAtno();
            if (atno == 128 || atno == 129 || atno == 137 || a.isLinkNode()) {
                return true;
            }
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            if (isBondList(g.getBond(i))) {
                return true;
            }
        }
        return hasMarkushSgroup(mol);
    }

    /** Tells whether the molecule has a multicentre S-group or a repeating unit with a repetition range. */
    static boolean hasMarkushSgroup(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof MulticenterSgroup
                    || sg instanceof RepeatingUnitSgroup && !PolymerUtil.isPolymerSgroup(sg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts the bonds of a molecule by a repeated unit: those with one end in the unit (outer bonds) and those inside it.
     * @param m the molecule
     * @param unit the atoms of the unit
     * @param crossing receives the outer bonds
     * @param inner receives the bonds inside the unit
     */
    public static void splitUnitBonds(MoleculeGraph m, Collection<MolAtom> unit, List<MolBond> crossing, List<MolBond> inner) {
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            boolean in1 = unit.contains(b.getAtom1());
            boolean in2 = unit.contains(b.getAtom2());
            if (in1 != in2) {
                crossing.add(b);
            } else if (in1) {
                inner.add(b);
            }
        }
    }

    /**
     * Reads the repetition counts of a repeating unit's subscript: "3", "1-3", "2,4".
     * @param subscript the subscript (digits, '-' and ',')
     * @return the counts in ascending order of the parts
     */
    public static int[] getRepetitionCounts(String subscript) {
        ArrayList<Integer> counts = new ArrayList<Integer>();
        for (String part : subscript.split(",")) {
            String[] range = part.split("-");
            for (int k = Integer.parseInt(range[0].trim()); k <= Integer.parseInt(range[range.length - 1].trim()); k++) {
                counts.add(k);
            }
        }
        int[] res = new int[counts.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = counts.get(i);
        }
        return res;
    }

    /**
     * Tells whether the molecule has a multicentre S-group (position variation).
     * @param mol the molecule
     * @return true if it has one
     */
    public static boolean containsMulticenter(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (mol.getSgroup(i) instanceof MulticenterSgroup) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the multicentre S-groups that hold the atom as one of their possible attachment positions.
     * @param mol the molecule
     * @param atom the atom
     * @return the S-groups, possibly none
     */
    public static MulticenterSgroup[] getMulticenterSgroups(Molecule mol, MolAtom atom) {
        ArrayList<MulticenterSgroup> list = new ArrayList<MulticenterSgroup>();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof MulticenterSgroup && sg.hasAtom(atom)) {
                list.add((MulticenterSgroup) sg);
            }
        }
        return list.toArray(new MulticenterSgroup[list.size()]);
    }
}
