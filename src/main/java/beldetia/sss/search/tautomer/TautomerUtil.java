/*
 * Helpers for tautomer search. GenericTautomerizer runs the tautomerization plugin in
 * generic-tautomer mode with protections switched off, on a clone whose bonds have flag bit 0x200
 * cleared. It then passes the result through AlternatingRingSegmentConverter and keeps the
 * plugin's old-to-new and new-to-old atom index maps. If the molecule has a polymer S-group, fails
 * the plugin's check, or generation throws, it instead returns a clone of the prepared input with
 * both maps null. getCheckedRegion builds a per-atom mask over the search-internal molecule.
 */
package beldetia.sss.search.tautomer;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.formats.MolExporter;
import beldetia.marvin.calculations.TautomerizationPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Logger;

public class TautomerUtil {

    private final static Logger logger = Logger.getLogger(TautomerUtil.class.getName());

    /**
     * Returns false for molecules with polymer S-groups, checked before the plugin is called, and
     * for any molecule whose checkMolecule throws a PluginException.
     */
    public static boolean isTautomerizable(TautomerizationPlugin plugin, Molecule mol) {
        if (PolymerUtil.hasPolymerSgroup(mol)) {
            return false;
        }
        try {
            plugin.checkMolecule(mol);
        } catch (PluginException e) {
            return false;
        }
        return true;
    }

    public static class GenericTautomerizer {

        private Molecule tautomer;
        private int[] fwdMap;
        private int[] bwdMap;

        public GenericTautomerizer(Molecule mol) {
            TautomerizationPlugin tp = new TautomerizationPlugin();
            runTautomerization(mol, tp);
        }

        private void runTautomerization(Molecule original, TautomerizationPlugin plugin) {
            // Works on a clone, so the caller's molecule is not changed and the returned tautomer
            // is always a separate object.
            Molecule source = TautomerUtil.removeDoubleBondMarking(original);
            plugin.setLicenseEnvironment("LicenseEnvironmentForFreeIsomersInternalUsage");
            plugin.setTakeGenericTautomer(true);
            TautomerUtil.switchOffAllProtects(plugin);
            plugin.setProtectAllTetrahedralStereoCenters(false);
            plugin.setRingChainTautomerizationAllowed(false);
            try {
                // Input that cannot be tautomerized yields the prepared clone with null maps;
                // FragmentAwareGenericTautomerizator then keeps its fragment map unchanged.
                if (!TautomerUtil.isTautomerizable(plugin, source)) {
                    tautomer = source.cloneMolecule();
                    fwdMap = null;
                    bwdMap = null;
                    return;
                }
                plugin.setMolecule(source);
                plugin.run();
                Molecule generic = plugin.getStructure(0);
                // The converter changes bond types of the plugin's structure in place before it is
                // stored.
                convertAlternatingRingSegment(generic);
                this.tautomer = generic;
                fwdMap = plugin.getOldNewIndexMap();
                bwdMap = plugin.getNewOldIndexMap();
            } catch (Exception e) {
                String molString = source.getName();
                try {
                    molString = MolExporter.exportToFormat(source, "mrv");
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                logger.warning("Generic tautomer generation threw exception:" + e.getClass().getName() + " on molecule: \n" + molString);
                tautomer = source.cloneMolecule();
                fwdMap = null;
                bwdMap = null;
            }
        }

        public Molecule getTautomer() {
            return tautomer;
        }

        public int[] getFwdMap() {
            return fwdMap;
        }

        public int[] getBwdMap() {
            return bwdMap;
        }
    }

    private static void convertAlternatingRingSegment(Molecule tautomer) {
        AlternatingRingSegmentConverter.executeConversion(tautomer);
    }

    /**
     * Clears the bit on a new clone, so the input's bond flags stay as they were.
     */
    protected static Molecule removeDoubleBondMarking(Molecule mol) {
        mol = mol.cloneMolecule();
        for (MolBond b : mol.getBondArray()) {
            b.setFlags(b.getFlags() & ~0x200);
        }
        return mol;
    }

    public static void switchOffAllProtects(final TautomerizationPlugin plugin) {
        plugin.setProtectAllTetrahedralStereoCenters(false);
        plugin.setProtectAromaticity(false);
        plugin.setProtectCharge(false);
        plugin.setProtectDoubleBondStereo(false);
        plugin.setProtectEsterGroups(false);
        plugin.setProtectLabeledTetrahedralStereoCenters(false);
    }

    /**
     * Every search-internal atom starts checked; atoms are unchecked only when tautomer search
     * ignores tautomer stereo and the generic tautomer layer exists.
     */
    public static boolean[] getCheckedRegion(MolStack stack, SearchOptions options) {
        boolean[] result = new boolean[stack.getMolSize(MolStack.LayerName.SEARCH_INTERNAL)];
        Arrays.fill(result, true);
        if (options.getTautomerSearch() == SearchConstants.TAUTOMER_SEARCH_ON_IGNORE_TAUTOMERSTEREO
                && stack.isLayerDefined(MolStack.LayerName.GENERIC_TAUTOMER)) {
            final Molecule gt = stack.getMol(MolStack.LayerName.GENERIC_TAUTOMER);
            final MolStack.MolStackMapper mapper = stack.getMapper(MolStack.LayerName.GENERIC_TAUTOMER, MolStack.LayerName.SEARCH_INTERNAL);
            int numberOfSgroups = gt.getSgroupCount();
            for (int sgIdx = 0; sgIdx < numberOfSgroups; sgIdx++) {
                Sgroup sg = gt.getSgroup(sgIdx);
                // data S-groups (type 10) named "BEC" mark atoms excluded from the check
                if (sg.getType() == 10) {
                    if (((DataSgroup) sg).getFieldName().equals("BEC")) {
                        for (int aIdx = 0; aIdx < sg.getAtomCount(); aIdx++) {
                            // The S-group atom's generic-tautomer index is translated by the
                            // mapper into the search-internal index before that entry is cleared.
                            result[mapper.getIdx(gt.indexOf(sg.getAtom(aIdx)))] = false;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Returns only the tautomer; callers that need the atom maps use GenericTautomerizer directly.
     */
    public static Molecule createGenericTautomer(Molecule mol) {
        return new GenericTautomerizer(mol).getTautomer();
    }

}
