/* Working replacement for the toolkit's Supergraph ring classifier (beldetia.enumeration.supergraph.util.SupergraphBondClassifier),
   written from its callers in beldetia SSS. Only the type: ring perception over a Supergraph (cycles of mutually compatible atoms)
   is not available and throws UnsupportedOperationException. */
package beldetia.enumeration.supergraph.util;

import beldetia.core.calculations.RingClassifier;
import beldetia.struc.Molecule;

/**
 * Ring classification of a Supergraph: an atom is a ring atom if it lies on a cycle of atoms that can occur together.
 */
public class SupergraphBondClassifier implements RingClassifier {

    /**
     * Creates the classifier.
     */
    public SupergraphBondClassifier() {
    }

    @Override
    public void classify(Molecule mol) {
        throw new UnsupportedOperationException("Supergraph ring classification: not available");
    }

    @Override
    public boolean isRingAtom(int atom) {
        throw new UnsupportedOperationException("Supergraph ring classification: not available");
    }
}
