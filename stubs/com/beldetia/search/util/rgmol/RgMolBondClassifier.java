/* Working replacement for the toolkit's R-group molecule ring classifier (com.beldetia.search.util.rgmol.RgMolBondClassifier), written
   from its callers in beldetia SSS. Only the type: ring membership across R-group borders belongs to Markush target search and
   throws UnsupportedOperationException. */
package com.beldetia.search.util.rgmol;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.Molecule;

/**
 * Ring membership of the bonds of an R-group molecule, where a ring may close through R-group members.
 */
public class RgMolBondClassifier {

    /**
     * Creates the classifier.
     */
    public RgMolBondClassifier() {
    }

    /**
     * Sets the R-group molecule to classify (not kept: the classification is not available).
     * @param markush the R-group molecule
     */
    public void classify(Molecule markush) {
    }

    /**
     * Tells whether a bond is a ring bond in the structure chosen by a walk of R atoms.
     * @param a graph union index of one atom
     * @param b graph union index of the other atom
     * @param walk the graph union indexes of the R atoms leading to the bond
     * @return TRUE, FALSE or UNKNOWN
     */
    public TernaryBoolean getRingmembershipOfBond(int a, int b, int[] walk) {
        throw new UnsupportedOperationException("Ring membership across R-group borders: not available");
    }
}
