/* Working replacement for the toolkit's tautomer calculation (beldetia.marvin.calculations.TautomerizationPlugin), written from its
   callers in beldetia SSS. Real: the input check. Generic tautomer generation is not available: run() and its results throw
   UnsupportedOperationException, so the settings, which only steer the generation, are accepted and not kept. */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/**
 * Generates tautomers of a molecule; the search asks for the generic tautomer.
 */
public class TautomerizationPlugin {

    /**
     * Creates the calculation with every protection off.
     */
    public TautomerizationPlugin() {
    }

    private static UnsupportedOperationException notAvailable() {
        return new UnsupportedOperationException("Generic tautomer generation: not available");
    }

    /** @param licenseEnvironment the licence environment */
    public void setLicenseEnvironment(String licenseEnvironment) {
    }

    /** @param value true to generate the generic tautomer (one structure standing for all tautomers) */
    public void setTakeGenericTautomer(boolean value) {
    }

    /** @param value true to keep every tetrahedral stereo centre */
    public void setProtectAllTetrahedralStereoCenters(boolean value) {
    }

    /** @param value true to keep the labelled tetrahedral stereo centres */
    public void setProtectLabeledTetrahedralStereoCenters(boolean value) {
    }

    /** @param value true to keep double bond stereo */
    public void setProtectDoubleBondStereo(boolean value) {
    }

    /** @param value true to keep aromatic rings */
    public void setProtectAromaticity(boolean value) {
    }

    /** @param value true to keep charges */
    public void setProtectCharge(boolean value) {
    }

    /** @param value true to keep ester groups */
    public void setProtectEsterGroups(boolean value) {
    }

    /** @param value true to allow ring-chain tautomerism */
    public void setRingChainTautomerizationAllowed(boolean value) {
    }

    /**
     * Checks whether the molecule can be tautomerized.
     * @param mol the molecule
     * @throws PluginException if it is empty
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        if (mol == null || mol.getAtomCount() == 0) {
            throw new PluginException("Tautomerization: empty molecule");
        }
    }

    /**
     * Sets the input molecule.
     * @param mol the molecule
     */
    public void setMolecule(Molecule mol) {
    }

    /**
     * Generates the tautomers of the input molecule.
     */
    public void run() {
        throw notAvailable();
    }

    /**
     * Returns a generated structure.
     * @param i the structure index
     * @return the structure
     */
    public Molecule getStructure(int i) {
        throw notAvailable();
    }

    /**
     * @return the atom index in the result of each input atom
     */
    public int[] getOldNewIndexMap() {
        throw notAvailable();
    }

    /**
     * @return the input atom index of each result atom
     */
    public int[] getNewOldIndexMap() {
        throw notAvailable();
    }
}
