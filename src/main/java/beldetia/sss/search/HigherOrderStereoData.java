package beldetia.sss.search;

import beldetia.common.util.IntVector;
import beldetia.core.calculations.stereo.BicycloStereoRecognizer;
import beldetia.core.calculations.stereo.CIPStereoRecognizer;
import beldetia.formats.MolExporter;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.molstack.MolStack;
import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoActivePart;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Storing and preparing higher order stereo information for a molecule.
 * After construction use calculateStereoRecords() to calculate the indexes,
 * then use mapRecords() to get indexes after atom mapping has been applied.
 */
public class HigherOrderStereoData {

    /**
     * Indexes of stereo atoms collected into lists by their type.
     */
    ArrayList<HigherOrderStereoRecord>[] records = null;

    /**
     * Records of the stereo atoms collected by their type, with indexes
     * mapped to the search internal layer.
     */
    ArrayList<HigherOrderStereoRecord>[] mappedRecords = null;
    /**
     * List of H atoms whose coordinates are not matched to all ligands of a center.
     */
    private IntVector specialHIndexes = null;

    /** Molecule to prepare. */
    private final Molecule molecule;
    private final SearchOptions options;
    private static Logger logger = Logger.getLogger(HigherOrderStereoData.class.getName());
    private final boolean isQuery;
    private final StructureSearch searcher;

    /**
     * Only stores references; records stays null until calculateStereoRecords runs, and mapRecords
     * must not be called before that.
     */
    HigherOrderStereoData(Molecule molecule, SearchOptions options, StructureSearch searcher, boolean isQuery) {
        this.molecule = molecule;
        this.options = options;
        this.searcher = searcher;
        this.isQuery = isQuery;
    }

    /**
     * Collect stereo data with BICYCLO stereo type for the given molecule.
     * The result is stored in records[].
     */
    private static void calculateBicycloRecords(Molecule molecule, SearchOptions options,
                ArrayList<HigherOrderStereoRecord>[] records) {

        BicycloStereoRecognizer recognizer = new BicycloStereoRecognizer();
        recognizer.calculateDescriptors(molecule);
        // The global stereo model uses the global descriptors, and any other model uses the local
        // ones.
        HashMap<Integer, BicycloStereoDescriptor[]> descriptors =
                options.getStereoModel() == SearchConstants.STEREO_MODEL_GLOBAL ?
                        recognizer.getDescriptors() : recognizer.getLocalDescriptors();

        // Each bicyclo record has the central atom as its only pillar, the high bridge atoms as
        // ligands and the low bridge atoms as other ligands.
        for (int centralAtom : descriptors.keySet()) {
            BicycloStereoDescriptor[] descs = descriptors.get(centralAtom);
            for (BicycloStereoDescriptor desc : descs) {
                int value = desc.getStereoValue();
                if (value == 6) {
                    continue;
                }
                int[] pillars = new int[] {centralAtom};
                int[] ligands = desc.getHighBridgeAtomIndexes();
                int[] otherLigands = desc.getLowBridgeAtomIndexes();

                records[HigherOrderStereoMatcher.BICYCLO_STEREO_INDEX].add(
                        new HigherOrderStereoRecord(
                                HigherOrderStereoType.BICYCLO, BicycloStereoValue.fromCode(value), pillars,
                                ligands, otherLigands, null
                                                   )
                                                                          );
            }
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("SynAntiRecognizer object: " + recognizer.toString());
            logger.fine("Syn-anti stereo centers:" +
                    records[HigherOrderStereoMatcher.BICYCLO_STEREO_INDEX].toString());
        }
    }

    /**
     * Look for ligands which are explicit H atoms.
     * If the other ligand on the same side is a heavy atom, the two ligands are
     * exchanged and the stereo value is switched accordingly.
     *
     * @return the indexes of H atoms whose coordinates are not matched to all ligands of a center.
     */
    private static IntVector changeToNonHRecords(Molecule molecule,
                                                 ArrayList<HigherOrderStereoRecord>[] records) {
        // Only the lists from AXIAL_STEREO_INDEX up to, but not including, BICYCLO_STEREO_INDEX
        // are visited, i.e. axial (2) and atrop (3). Cis/trans and bicyclo records keep their
        // ligand order.
        IntVector problematicHIdxs = new IntVector();
        for (int i = HigherOrderStereoMatcher.AXIAL_STEREO_INDEX;
                i < HigherOrderStereoMatcher.BICYCLO_STEREO_INDEX; ++i) {
            Iterator<HigherOrderStereoRecord> it = records[i].iterator();
            while (it.hasNext()) {
                HigherOrderStereoRecord rec = it.next();
                // Relies on ligands[j] and otherLigands[j] both belonging to pillar j, as built in
                // calculateAlleneAxialRecords.
                for (int j = 0, n = rec.ligands.length; j < n; ++j) {
                    if (molecule.getAtom(rec.ligands[j]).getAtno() == 1) {
                        int other = rec.otherLigands[j];
                        // Exchanging the two ligands of one pillar inverts the ligand order the
                        // value refers to, so the value is switched on every exchange. A record
                        // with H on both pillars is switched twice and keeps its value. If the
                        // other ligand is -1 (implicit H) or also H, the H index is reported
                        // instead.
                        if (other != -1 && molecule.getAtom(other).getAtno() != 1) {
                            rec.otherLigands[j] = rec.ligands[j];
                            rec.ligands[j] = other;
                            rec.value = HigherOrderStereoMatcher.getSwitchedStereoValue(rec);
                        } else {
                            problematicHIdxs.add(rec.ligands[j]);
                        }
                    }
                    if (rec.getType().getIndex() == HigherOrderStereoMatcher.BICYCLO_STEREO_INDEX) {
                        int pillarIdx = rec.pillars[0];
                        if (molecule.getAtom(pillarIdx).getAtno() == 1) {
                            problematicHIdxs.add(pillarIdx);
                        }
                    }
                }
            }
        }
        return problematicHIdxs;
    }

    /**
     * Populates stereo related array elements in records[] for query and target molecules.
     */
    void calculateStereoRecords() {
        // Records come from the SEARCHER_INPUT layer of the molstack, so both they and
        // specialHIndexes use that layer's indexes, not search-internal ones.
        this.records = getStereoIndexes(this.molecule, this.options,
                this.isQuery, this.searcher.molStack);
        this.specialHIndexes = changeToNonHRecords(this.molecule, this.records);
    }

    /**
     * Collects indexes of atoms pairs relevant for higher order stereo features
     * like cis/trans, axial, etc.

     * @return Higher order stereo related data of the molecule, how can be copied in
     * the data structure of the search.
     */
    static ArrayList<HigherOrderStereoRecord>[] getStereoIndexes(Molecule molecule, SearchOptions options,
                boolean isQuery) {

        return getStereoIndexes(molecule, options, isQuery, null);
    }

    /**
     * Collects indexes of atoms pairs relevant for higher order stereo features
     * like cis/trans, axial, etc. If MolStack is given than extracts the higher class
     * stereo information from the molstack copy of the molecule, otherwise the
     * molecule parameter is used for this.
     *
     * @return Higher order stereo related data of the molecule, how can be copied in
     *  the data structure of the search
     */
    private static ArrayList<HigherOrderStereoRecord>[] getStereoIndexes(Molecule molecule,
                SearchOptions options, boolean isQuery, MolStack molstack) {

        // With no molstack the given molecule is used as is, and indexes refer to it.
        Molecule m = molstack != null ?
                molstack.getMol(MolStack.LayerName.SEARCHER_INPUT) : molecule;
        // calculateAlleneAxialRecords allocates every per-type list, and the bicyclo records are
        // appended to that array, so it must run first.
        ArrayList<HigherOrderStereoRecord>[] records = calculateAlleneAxialRecords(m, options, isQuery);
        if (!options.isIgnoreSynAntiStereo()) {
            calculateBicycloRecords(m, options, records);
        }
        return records;
    }

    /**
     * @return Higher order stereo related records of the molecule, how can be copied in
     *         the data structure of the search.
     */
    public static ArrayList<HigherOrderStereoRecord>[] calculateAlleneAxialRecords(Molecule molecule,
                                                                         SearchOptions options, boolean isQuery) {

        Collection<CIPStereoDescriptorIface> desc;
        boolean ignoreAllenAxialStereo = options.isIgnoreAlleneStereo() && options.isIgnoreAxialStereo();
        // if both allene and axial stereo are ignored, descriptors are not recognized
        if (ignoreAllenAxialStereo == false && molecule.getDim() != 0) {
            desc = CIPStereoRecognizer.calculateCIPStereoDescriptors(molecule,
                    EnumSet.of(CIPStereoDescriptorIface.CIPType.CISTRANS,
                               CIPStereoDescriptorIface.CIPType.AXIAL,
                               CIPStereoDescriptorIface.CIPType.ATROP));
        } else {
            desc = Collections.emptySet();
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Stereo definitions, isQuery:" + isQuery + "\n" + desc.toString());
            try {
                logger.finest("Molecule in mrv:\n" +
                        MolExporter.exportToFormat(molecule, "mrv"));
            } catch (IOException ex) {
                logger.finest(ex.toString());
            }
        }

        // One list per HigherOrderStereoType, all allocated even when empty, because callers index
        // this array by type without null checks.
        ArrayList<HigherOrderStereoRecord>[] records =
                new ArrayList[HigherOrderStereoMatcher.STEREO_TYPE_LEN];
        for (int i = 0; i < HigherOrderStereoMatcher.STEREO_TYPE_LEN; ++i) {
            records[i] = new ArrayList<HigherOrderStereoRecord>();
        }

        for (CIPStereoDescriptorIface d : desc) {
            HigherOrderStereoType type = HigherOrderStereoType.fromCIPType(d.getType());
            CIPStereoDescriptorIface.CIPValue val = d.getStereoValue();
            if (type == null) {
                assert false : "Unhandled stereo type returned by StereoRecognizer: " + type;
                continue;
            }
            // Tetrahedral descriptors are not requested above; any that come back are skipped, so
            // list 0 stays empty here.
            if (type == HigherOrderStereoType.TETRAHEDRAL) {
                continue;
            }
            StereoActivePart firstPart;
            StereoActivePart secondPart;
            // Every handled descriptor must have exactly two stereo active parts, one pillar each;
            // any other count aborts the whole calculation.
            if (d.getStereoActiveParts().length == 2) {
                firstPart = d.getStereoActiveParts()[0];
                secondPart = d.getStereoActiveParts()[1];
            } else {
                throw new IllegalArgumentException("Not handled number of stereo active part:" +
                        d.getStereoActiveParts());
            }
            int[] pillars = new int[]{
                    firstPart.getStereoActiveAtom(),
                    secondPart.getStereoActiveAtom()
                                     };

            MolBond b = molecule.getAtom(pillars[0]).getBondTo(molecule.getAtom(pillars[1]));
            // Skipped when the pillars share a double bond, when isIgnoreAlleneStereo is set for
            // cis/trans, or when isIgnoreAxialStereo is set for axial. Atrop records are not
            // filtered here.
            if (b != null && b.getType() == 2 ||
                    type == HigherOrderStereoType.CIS_TRANS &&
                            options.isIgnoreAlleneStereo() ||
                    type == HigherOrderStereoType.AXIAL &&
                            options.isIgnoreAxialStereo()) {
                continue; // double bond between the pillars or ignored stereo type
            }
            // The reordering works on a copy rather than on the array returned by getLigands().
            int[] l1 = firstPart.getLigands().clone();
            switchHLigands(molecule, l1);
            int[] l2 = secondPart.getLigands().clone();
            // A pillar without listed ligands yields no record.
            if (l1.length == 0 || l2.length == 0) {
                continue;
            }
            switchHLigands(molecule, l2);

            // The first array is passed as the record's ligands (the first, heavy-preferred ligand
            // of each pillar). The second is passed as its otherLigands (the remaining ligands,
            // with -1 for an implicit H). Example: l1 = {5, 7} and l2 = {9} give ligands {5, 9}
            // and otherLigands {7, -1}.
            int[] otherLigands = new int[]{l1[0], l2[0]};
            IntVector ligands = new IntVector(l1.length + l2.length - 2);
            ligands.addElements(l1, 1, l1.length - 1);
            if (l1.length == 1) {
                ligands.add(-1); //representing implicit H
            }
            ligands.addElements(l2, 1, l2.length - 1);
            if (l2.length == 1) {
                ligands.add(-1); //representing implicit H
            }

            HigherOrderStereoRecord rec = new HigherOrderStereoRecord(
                    type, val, pillars,
                    otherLigands, ligands.toArray(), d
                                                                     );
            records[type.getIndex()].add(rec);
        }
        return records;
    }

    /**
     * With exactly two ligands where only the first is H, the two are exchanged so the heavy atom
     * comes first; e.g. {H 3, C 8} becomes {8, 3}. Any other case is left as is.
     */
    private static void switchHLigands(Molecule mol, int[] ligands) {
        if (ligands.length == 2 &&
            mol.getAtom(ligands[0]).getAtno() == 1 &&
            mol.getAtom(ligands[1]).getAtno() != 1) {
            int tmp = ligands[0];
            ligands[0] = ligands[1];
            ligands[1] = tmp;
        }
    }

    /**
     * Replacing indexes in its original array element (type while they were collected)
     * to search internal indexes. Records having atoms without a counterpart are removed.
     * Desctiptor matching will be done on this mapped array.
     *
     * @return       stereo chemistry related data of the molecule, mapped to search internal indexes.
     */
    ArrayList<HigherOrderStereoRecord>[] mapRecords() {
        // Rebuilt on every call, while records keep SEARCHER_INPUT indexes so they can be mapped
        // again whenever the layer mapping changes.
        ArrayList<HigherOrderStereoRecord>[] mappedRecords =
                new ArrayList[records.length];
        for (int i = 0; i < mappedRecords.length; ++i) {
            mappedRecords[i] = new ArrayList<HigherOrderStereoRecord>();
        }

        for (int i = 0; i < records.length; ++i) {
            Iterator<HigherOrderStereoRecord> it = records[i].iterator();
            while (it.hasNext()) {
                // Works on a copy with cloned arrays, so the unmapped records are never
                // overwritten.
                HigherOrderStereoRecord rec = new HigherOrderStereoRecord(it.next());
                int[] newPillars = toInternalIndexes(rec.pillars);
                // A negative index means no search-internal counterpart, and the record is dropped
                // rather than matched partially.
                if (hasUnmappedIndex(newPillars)) {
                    continue;
                }
                rec.pillars = newPillars;
                int[] newLigands = toInternalIndexes(rec.ligands);
                if (hasUnmappedIndex(newLigands)) {
                    continue;
                }
                rec.ligands = newLigands;
                int[] newOtherLigands = toInternalIndexes(rec.otherLigands);
                // Only bicyclo records are dropped for unmapped other ligands. For other types,
                // negative entries are kept and may be filled later by
                // HigherOrderStereoMatcher.fillLigandNeighbours.
                if (i == HigherOrderStereoMatcher.BICYCLO_STEREO_INDEX &&
                        hasUnmappedIndex(newOtherLigands)) {
                    continue;
                }
                rec.otherLigands = newOtherLigands;

                mappedRecords[i].add(rec);
            }
        }
        return mappedRecords;
    }

    private boolean hasUnmappedIndex(int[] atoms) {
        for (int i : atoms) {
            if (i < 0) {
                return true;
            }
        }
        return false;
    }

    private int[] toInternalIndexes(int[] indexes) {
        return this.searcher.molStack.getMapper(MolStack.LayerName.SEARCHER_INPUT,
                MolStack.LayerName.SEARCH_INTERNAL).getIdx(indexes);
    }

    /**
     * @param i the index of atom to be checked
     *
     * @return          true for atom whose coordinates are not matched to all ligands of a center
     */
    boolean isSpecialH(int i) {
        // The lazy calculation also sets records.
        if (specialHIndexes == null) {
            calculateStereoRecords();
        }
        return specialHIndexes.contains(i);
    }
}
