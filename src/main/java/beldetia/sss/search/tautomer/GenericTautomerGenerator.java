/*
 * Produces the generic tautomer of a molecule. The Builder collects options, create passes the
 * Builder to the constructor, which copies them into final fields, and generate hands the molecule
 * to TautomerUtil.createGenericTautomer, which returns a clone of the input when generation fails.
 */
package beldetia.sss.search.tautomer;

import beldetia.struc.Molecule;

/**
 * Creates the generic tautomer of the input molecule.
 */
public class GenericTautomerGenerator {

    public static class Builder {

        private boolean ignoreIsotopeMatching = true;

        public Builder ignoreIsotopeMatching(boolean ignore) {
            ignoreIsotopeMatching = ignore;
            return this;
        }

        public GenericTautomerGenerator create() {
            return new GenericTautomerGenerator(this);
        }
    }

    private final boolean ignoreIsotopeMatching;

    public GenericTautomerGenerator(Builder builder) {
        this.ignoreIsotopeMatching = builder.ignoreIsotopeMatching;
    }

    public Molecule generate(Molecule structure) {
        return TautomerUtil.createGenericTautomer(structure);
    }
}
