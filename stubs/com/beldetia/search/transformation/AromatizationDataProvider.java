/* Working replacement for the toolkit's aromatization data interface (com.beldetia.search.transformation.AromatizationDataProvider),
   written from its callers in beldetia SSS. */
package com.beldetia.search.transformation;

import com.beldetia.search.AromatizationMethod;

/**
 * A transformer that tells which aromatization it applies.
 */
public interface AromatizationDataProvider {

    /**
     * @return the aromatization method applied
     */
    AromatizationMethod getAromatizationMethod();
}
