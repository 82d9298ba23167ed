/* Working replacement for the toolkit's Markush aromatization (beldetia.enumeration.supergraph.MarkushAromata), written from its callers
   in beldetia SSS. Only the type: aromatizing a Markush structure (rings whose aromaticity depends on the Markush choices) is not
   available and throws UnsupportedOperationException. */
package beldetia.enumeration.supergraph;

import beldetia.struc.Molecule;

/**
 * Aromatizes Markush structures.
 */
public class MarkushAromata {

    /**
     * Creates the aromatizer.
     */
    public MarkushAromata() {
    }

    /**
     * Aromatizes a Markush structure in place and marks the rings whose aromaticity depends on the Markush choices
     * (atom property {@link beldetia.enumeration.AromUtil#AMBIGUOUS_AROMATIC_RING_PROPERTY}).
     * @param mol the Markush structure
     * @return the atom indexes of each ambiguous aromatic ring
     */
    public int[][] aromatize(Molecule mol) {
        throw new UnsupportedOperationException("Markush aromatization: not available");
    }
}
