/* Working replacement for the toolkit's molecule transformer interface (com.beldetia.search.transformation.Transformer), written from
   its callers in beldetia SSS. */
package com.beldetia.search.transformation;

import beldetia.struc.Molecule;

/**
 * Transforms a molecule in place before searching.
 */
public interface Transformer {

    /**
     * Transforms the molecule in place.
     * @param mol the molecule
     * @return the atom index maps between the molecule before and after (never null)
     * @throws TransformationException if the molecule cannot be transformed
     */
    AtomIndexMapper transform(Molecule mol) throws TransformationException;
}
