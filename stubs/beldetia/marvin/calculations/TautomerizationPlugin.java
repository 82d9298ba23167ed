/* Working replacement for the toolkit's tautomer calculation (beldetia.marvin.calculations.TautomerizationPlugin), written from its
   callers in beldetia SSS. Real: the settings and the input check. Generic tautomer generation is not available: run() throws
   UnsupportedOperationException. */
package beldetia.marvin.calculations;

import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

/**
 * Generates tautomers of a molecule; the search asks for the generic tautomer.
 */
public class TautomerizationPlugin {
    private String licenseEnvironment = "";
    private boolean takeGenericTautomer;
    private boolean protectAllTetrahedralStereoCenters;
    private boolean protectLabeledTetrahedralStereoCenters;
    private boolean protectDoubleBondStereo;
    private boolean protectAromaticity;
    private boolean protectCharge;
    private boolean protectEsterGroups;
    private boolean ringChainTautomerizationAllowed;
    private Molecule molecule;
    private Molecule[] structures;
    private int[] oldNewIndexMap;
    private int[] newOldIndexMap;

    /**
     * Creates the calculation with every protection off.
     */
    public TautomerizationPlugin() {
    }

    /** @param licenseEnvironment the licence environment */
    public void setLicenseEnvironment(String licenseEnvironment) {
        this.licenseEnvironment = licenseEnvironment;
    }

    /** @param value true to generate the generic tautomer (one structure standing for all tautomers) */
    public void setTakeGenericTautomer(boolean value) {
        takeGenericTautomer = value;
    }

    /** @param value true to keep every tetrahedral stereo centre */
    public void setProtectAllTetrahedralStereoCenters(boolean value) {
        protectAllTetrahedralStereoCenters = value;
    }

    /** @param value true to keep the labelled tetrahedral stereo centres */
    public void setProtectLabeledTetrahedralStereoCenters(boolean value) {
        protectLabeledTetrahedralStereoCenters = value;
    }

    /** @param value true to keep double bond stereo */
    public void setProtectDoubleBondStereo(boolean value) {
        protectDoubleBondStereo = value;
    }

    /** @param value true to keep aromatic rings */
    public void setProtectAromaticity(boolean value) {
        protectAromaticity = value;
    }

    /** @param value true to keep charges */
    public void setProtectCharge(boolean value) {
        protectCharge = value;
    }

    /** @param value true to keep ester groups */
    public void setProtectEsterGroups(boolean value) {
        protectEsterGroups = value;
    }

    /** @param value true to allow ring-chain tautomerism */
    public void setRingChainTautomerizationAllowed(boolean value) {
        ringChainTautomerizationAllowed = value;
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
        molecule = mol;
        structures = null;
        oldNewIndexMap = null;
        newOldIndexMap = null;
    }

    /**
     * Generates the tautomers of the input molecule.
     */
    public void run() {
        throw new UnsupportedOperationException("Generic tautomer generation: not available");
    }

    /**
     * Returns a generated structure.
     * @param i the structure index
     * @return the structure
     */
    public Molecule getStructure(int i) {
        if (structures == null) {
            throw new IllegalStateException("Tautomerization has not been run");
        }
        return structures[i];
    }

    /**
     * @return the atom index in the result of each input atom
     */
    public int[] getOldNewIndexMap() {
        return oldNewIndexMap;
    }

    /**
     * @return the input atom index of each result atom
     */
    public int[] getNewOldIndexMap() {
        return newOldIndexMap;
    }
}
