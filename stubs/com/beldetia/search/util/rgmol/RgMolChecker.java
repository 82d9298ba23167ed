/* Working replacement for the toolkit's R-group query checks (com.beldetia.search.util.rgmol.RgMolChecker), written from its callers in beldetia SSS. */
package com.beldetia.search.util.rgmol;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.RgUtil;

/**
 * Checks of R-group queries.
 */
public class RgMolChecker {

    private RgMolChecker() {
    }

    /**
     * Tells whether a query is a complex R-group query: an R-group molecule with R-group logic, that is an occurrence range other
     * than "&gt;0", rest H, or an if-then dependency on another R-group. Such a query cannot be searched through enumeration.
     * @param mol the query
     * @return true for a complex R-group query
     */
    public static boolean isComplexQuery(Molecule mol) {
        if (!(mol instanceof RgMolecule)) {
            return false;
        }
        RgMolecule rg = (RgMolecule) mol;
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            String range = rg.getRlogicRange(i);
            if (range != null && !range.isEmpty() && !range.equals(">0")) {
                return true;
            }
            if (RgUtil.isRestH(rg, i) || RgUtil.getDependency(rg, i) > 0) {
                return true;
            }
        }
        return false;
    }
}
