/* Working replacement for the toolkit's aromatization method (com.beldetia.search.AromatizationMethod), written from its callers in beldetia SSS. */
package com.beldetia.search;

/**
 * The aromatization applied to molecules before searching.
 */
public enum AromatizationMethod {
    /** General aromatization: {@code Molecule.aromatize(2)}. */
    GENERAL(2),
    /** No aromatization. */
    NONE(0);

    private final int code;

    AromatizationMethod(int code) {
        this.code = code;
    }

    /**
     * Returns the method code as passed to {@code Molecule.aromatize(int)}: 2 general, 0 none.
     * @return the code
     */
    public int getCode() {
        return code;
    }
}
