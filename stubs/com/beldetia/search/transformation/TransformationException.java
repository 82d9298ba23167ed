/* Working replacement for the toolkit's transformation error (com.beldetia.search.transformation.TransformationException), written
   from its callers in beldetia SSS. */
package com.beldetia.search.transformation;

/**
 * Thrown when a transformer cannot transform a molecule.
 */
public class TransformationException extends Exception {
    private static final long serialVersionUID = 1L;
}
