/* Working replacement for the toolkit's R-group query validation (com.beldetia.search.util.rgmol.RgMolValidator), written from its callers in beldetia SSS. */
package com.beldetia.search.util.rgmol;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.RgUtil;

import java.util.HashSet;
import java.util.Set;

/**
 * Validates R-group molecules.
 */
public class RgMolValidator {

    private RgMolValidator() {
    }

    /**
     * Checks that an R-group molecule is well formed: each R-group is defined once, no R-group contains itself (directly or through
     * other R-groups), and every if-then dependency names a defined R-group. Other molecules pass.
     * @param mol the molecule
     * @throws IllegalArgumentException if the molecule is not well formed
     */
    public static void validate(Molecule mol) {
        if (!(mol instanceof RgMolecule)) {
            return;
        }
        RgMolecule rg = (RgMolecule) mol;
        Set<Integer> ids = new HashSet<Integer>();
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            if (!ids.add(rg.getRgroupId(i))) {
                throw new IllegalArgumentException("Duplicate definition of R-group R" + rg.getRgroupId(i));
            }
        }
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            int dependency = RgUtil.getDependency(rg, i);
            if (dependency > 0 && !ids.contains(dependency)) {
                throw new IllegalArgumentException("R-group R" + rg.getRgroupId(i) + " depends on the undefined R-group R" + dependency);
            }
            checkNoCycle(rg, rg.getRgroupId(i), i, new HashSet<Integer>());
        }
    }

    // fails if R-group 'id' is reached again from the members of the R-group at index 'index'
    private static void checkNoCycle(RgMolecule rg, int id, int index, Set<Integer> visited) {
        if (!visited.add(index)) {
            return;
        }
        for (int j = 0; j < rg.getRgroupMemberCount(index); j++) {
            Molecule member = rg.getRgroupMember(index, j);
            for (int k = 0; k < member.getAtomCount(); k++) {
                MolAtom a = member.getAtom(k);
                if (a.getAtno() != 134 || a.getRgroup() <= 0) {
                    continue;
                }
                if (a.getRgroup() == id) {
                    throw new IllegalArgumentException("R-group R" + id + " contains itself");
                }
                int next = rg.findRgroupIndex(a.getRgroup());
                if (next >= 0) {
                    checkNoCycle(rg, id, next, visited);
                }
            }
        }
    }
}
