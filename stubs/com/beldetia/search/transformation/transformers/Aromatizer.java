/* Working replacement for the toolkit's aromatizing transformer (com.beldetia.search.transformation.transformers.Aromatizer),
   written from its callers in beldetia SSS. */
package com.beldetia.search.transformation.transformers;

import beldetia.struc.Molecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.transformation.AromatizationDataProvider;
import com.beldetia.search.transformation.AtomIndexMapper;
import com.beldetia.search.transformation.Transformer;

/**
 * Aromatizes molecules in place; atoms keep their indexes.
 */
public class Aromatizer implements Transformer, AromatizationDataProvider {
    private final AromatizationMethod method;

    /**
     * @param method the aromatization to apply
     */
    public Aromatizer(AromatizationMethod method) {
        this.method = method;
    }

    /**
     * Aromatizes the molecule in place (nothing for {@link AromatizationMethod#NONE}).
     * @param mol the molecule
     * @return the identity index maps
     */
    @Override
    public AtomIndexMapper transform(Molecule mol) {
        if (method == AromatizationMethod.GENERAL) {
            mol.aromatize();
        }
        return AtomIndexMapper.identity(mol.getAtomCount());
    }

    @Override
    public AromatizationMethod getAromatizationMethod() {
        return method;
    }
}
