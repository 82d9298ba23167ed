package beldetia.sss.search.rg;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/**
 * Static helpers for R-group searching. Atom IDs are stored as a query property on the atom
 * objects, so they stay with an atom when other atoms are removed and indices shift.
 */
public class RgSearchUtil {

    private static final String ID_PROP_NAME = "rgsearch_id";

    /**
     * IDs start at 1 so that 0 can mean "no ID" in getAtomID; atom i gets ID i + 1.
     */
    public static void setAtomIDs(Molecule mol) {
        for (int i = 0, size = mol.getAtomCount(); i < size; i++) {
            setAtomID(mol.getAtom(i), i + 1);
        }
    }

    public static void setAtomID(MolAtom atom, int id) {
        atom.setQProp(ID_PROP_NAME, id);
    }

    /**
     * @return the atomID or 0 if the atom doesn't have an ID
     */
    public static int getAtomID(MolAtom atom) {
        final Object qProp = atom.getQProp(ID_PROP_NAME);
        // The cast assumes the property was stored as an Integer, as setAtomID does.
        return qProp != null ? (Integer) qProp : 0;
    }

    /**
     * Check if two atoms(even from different molecule)
     * have matching chirality or not...
     *
     * @param chiral1 chirality flags of atom1
     * @param chiral2 chirality flags of atom2
     * @param parity1 parity of atom1
     * @param parity2 parity of atom2
     * @param ct1     chirality type of atom1
     * @param ct2     chirality type of atom2
     * @param strict  behave strictly?
     * @return 0 in case of no match, 1 in case of match, -1 in case of opposite chirality,
     * 2 in case of check needed
     */
    public static int compareChiralities(int chiral1, int chiral2, int parity1, int parity2, int ct1, int ct2, boolean strict) {
        // Strict mode gives a definite answer only when both chirality types are 32 and bit 4 of
        // both flags agrees. Otherwise it returns 2 for equal types and 0 for different ones.
        if (strict) {
            if (ct1 == 32 && ct2 == ct1 && (chiral1 & 4) == (chiral2 & 4)) {
                // Yields 1 when parities and flags both agree or both differ, and -1 when exactly
                // one of them differs.
                return (parity1 == parity2) == (chiral1 == chiral2) ? 1 : -1;
            } else {
                return (ct1 == ct2) ? 2 : 0;
            }
        }
        // Non-strict: type 0 on the first atom always matches. Type 64 returns 2 unless the second
        // type is 0.
        switch (ct1) {
            case 0:
                return 1;
            case 64:
                return (ct2 != 0) ? 2 : 0;
            default:
                // With bit 4 set, a second type other than 32 counts as a match; without it, as no
                // match.
                if ((chiral1 & 4) != 0) {
                    return (ct2 != 32) ? 1 : (parity1 == parity2) == (chiral1 == chiral2) ? 1 : -1;
                } else {
                    return (ct2 != 32) ? 0 : (parity1 == parity2) == (chiral1 == chiral2) ? 1 : -1;
                }
        }
    }

    public static boolean isMatchingCT(int ct1, int ct2, boolean strict) {
        // 448 is 0x1c0, which keeps only bits 64, 128 and 256 of the first type.
        ct1 &= 448;
        if (strict) {
            if (ct1 != ct2) {
                return false;
            }
        }
        // A first type with both 128 and 64 set matches any second type.
        if ((ct1 & 128) > 0 && (ct1 & 64) > 0) {
            return true;
        }
        if ((ct1 & 256) > 0 && ((ct2 & 512) > 0 || !isRelevantCT(ct2))) {
            return true;
        }
        // Compares with bit 256 dropped from the first type, e.g. 256|64 against 64 is true.
        if ((ct1 & ~256) == (ct2 & 448)) {
            return true;
        }
        return false;
    }

    public static boolean isRelevantCT(int ct) {
        ct &= 0x1c0;
        // exactly one of the two flags 0x80 and 0x40 must be set
        return ((ct & 0x80) > 0 || (ct & 0x40) > 0) && (ct & 0xc0) != 0xc0;
    }

    /**
     * @return the highest ligand index of the given atom in the connection table, or -1 if it has none
     */
    public static int getHighestLigand(Molecule mol, int atomIndex) {
        // Ligand indices come from the atom's connection table row; an atom with no ligands yields
        // -1.
        int[] ligands = mol.getCtab()[atomIndex];
        int highest = -1;
        for (int i = 0; i < ligands.length; i++) {
            if (ligands[i] > highest) {
                highest = ligands[i];
            }
        }
        return highest;
    }

    /**
     * @return true if the graph union of the molecule contains a hydrogen atom
     */
    public static boolean hasExplicitH(Molecule mol) {
        MoleculeGraph graphUnion = mol.getGraphUnion();
        for (int i = 0, len = graphUnion.getAtomCount(); i < len; i++) {
            if (graphUnion.getAtom(i).getAtno() == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove all R-group atoms of the molecule.<br>
     * ATTENTION: only call this, if you're the owner of this molecule and can destroy it!!!
     *
     * @param mol molecule
     * @return map of old and new atom indices
     */
    public static int[] removeRgroups(Molecule mol) {
        // Map entry i is the new index of old atom i, or -1 for a removed R atom; e.g. atoms C, R,
        // C give [0, -1, 1].
        final IntVector map = new IntVector(mol.getAtomCount());
        final Stack<Integer> atomsToRemove = new Stack<>();
        int newIdx = 0;
        for (int i = 0, len = mol.getAtomCount(); i < len; i++) {
            if (mol.getAtom(i).getAtno() == MolAtom.RGROUP) {
                atomsToRemove.push(i);
                map.add(-1);
            } else {
                map.add(newIdx++);
            }
        }
        // Indices were pushed in ascending order, so popping removes the highest first and the
        // indices still on the stack stay valid.
        while (!atomsToRemove.isEmpty()) {
            mol.removeAtom(atomsToRemove.pop());
        }
        return map.toArray();
    }

    /**
     * @return number of R ligand
     */
    public static int getRNodeLigandsCount(MolAtom atom) {
        int res = 0;
        for (int i = 0, len = atom.getBondCount(); i < len; i++) {
            if (atom.getLigand(i).getAtno() == MolAtom.RGROUP) {
                res++;
            }
        }
        return res;
    }


    /**
     * @return new hit = hit is not contained in the existing hits list<br>
     * existing hit = the match is a superset of other match (or equal)
     */
    public static boolean isNewHit(List<int[][]> hits, int[][] hit) {
        // A hit is old if every group in it has an equal-length group in some stored hit that
        // contains all its atoms. With an empty list every hit is new. A hit with no groups counts
        // as old once the list is not empty.
        for (int hitIdx = 0; hitIdx < hits.size(); hitIdx++) {
            boolean existingHit = true;
            for (int i = 0; existingHit && i < hit.length; i++) {
                boolean superset = false;
                for (int j = 0; !superset && j < hits.get(hitIdx).length; j++) {
                    if (hits.get(hitIdx)[j].length == hit[i].length) {
                        superset = true;
                        for (int ii = 0; ii < hit[i].length; ii++) {
                            if (!Ints.contains(hits.get(hitIdx)[j], hit[i][ii])) {
                                superset = false;
                            }
                        }
                    }
                }
                if (!superset) {
                    existingHit = false;
                }
            }
            if (existingHit) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if the molecule contains at least one R group
     */
    public static boolean containsRgroupReference(Molecule mol) {
        for (int i = 0, len = mol.getAtomCount(); i < len; i++) {
            if (mol.getAtom(i).getAtno() == MolAtom.RGROUP) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the index of the atom with the given ID, or -1 if there is none
     */
    public static int getAtomIndexFromID(Molecule mol, int id) {
        // An id of 0 finds the first atom that has no ID.
        for (int i = 0, len = mol.getAtomCount(); i < len; i++) {
            if (getAtomID(mol.getAtom(i)) == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Find index of matching int[] in int[][] array...
     */
    public static int getIndexIn2DArray(int[] seq, int[][] set) {
        for (int i = 0; i < set.length; i++) {
            if (Arrays.equals(seq, set[i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param hit1 an int[][] which describes a hit
     * @param hit2 another int[][] which describes a hit
     * @return true if the two hit contains a common atom
     */
    public static boolean areConflictingHits(int[][] hit1, int[][] hit2) {
        // Ints.concat builds new arrays, so the sorting below does not reorder the hits
        // themselves.
        return haveCommonNonNegativeNumber(Ints.concat(hit1), Ints.concat(hit2));
    }

    /**
     * Sorts both arrays in place and walks them together in O(n log n). Values found in both
     * arrays count only when non-negative; equal negative values are skipped.
     */
    private static boolean haveCommonNonNegativeNumber(int[] arr1, int[] arr2) {
        Arrays.sort(arr1);
        Arrays.sort(arr2);
        int i1 = 0;
        int i2 = 0;

        while (i1 < arr1.length && i2 < arr2.length) {
            if (arr1[i1] < arr2[i2]) {
                i1++;
            } else if (arr2[i2] < arr1[i1]) {
                i2++;
            } else {
                if (arr1[i1] >= 0) {
                    return true;
                }
                i1++;
                i2++;
            }
        }

        return false;
    }

    /**
     * @return true if no two R-atoms of the root refer to the same R-group
     */
    public static boolean rNodesAreUnique(RgMolecule rgMol) {
        Molecule root = rgMol.getRoot();
        Set<Integer> rgroupIds = new HashSet<>();
        for (int i = 0, len = root.getAtomCount(); i < len; i++) {
            MolAtom atom = root.getAtom(i);
            // HashSet.add returns false for an R-group number already seen, which ends the check.
            if (atom.getAtno() == MolAtom.RGROUP && !rgroupIds.add(atom.getRgroup())) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if the molecule contains a link node that is adjacent to an attachment point atom
     */
    public static boolean containsLinkNodeAdjacentToAttachmentAtom(RgMolecule rgMol) {
        for (MolAtom lnode : rgMol.getGraphUnion().getAtomArray()) {
            if (lnode.isLinkNode()) {
                for (MolAtom ligand : lnode.getLigands()) {
                    if (ligand.getAtno() == 138) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
