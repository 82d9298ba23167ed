package beldetia.sss.search;

import beldetia.common.util.IntVector;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.searchmap.SearchMap;
import beldetia.struc.AxialStereoDescriptor;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AtropStereoValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.AxialStereoValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.CisTransStereoValue;
import beldetia.struc.CIPStereoDescriptorIface.CIPValue.TetrahedralStereoValue;
import beldetia.struc.Molecule;
import beldetia.util.EmptyArrays;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Match higher order stereo related features of query and target atoms,
 * i.e. cis/trans, axial, atrop and bicyclo stereo chemistry in the molecule.
 * For each atom pair which can be mapped to each other
 * this class checks the higher order stereochemistry for query
 * and target counterparts. If both are match then nothing will
 * be done. If there is any mismatch, atom pairs will be eliminated
 * from the searchmap.
 */
class HigherOrderStereoMatcher implements MoleculeMatcher {

    /**
     * Record arrays hold one list per HigherOrderStereoType; the *_STEREO_INDEX constants below
     * are positions in those arrays and must agree with HigherOrderStereoType.getIndex().
     */
    static final int STEREO_TYPE_LEN =
            HigherOrderStereoType.values().length;

    /** the index of the tetrahedral stereo records */
    public static final int TETRAHEDRAL_STEREO_INDEX   = 0;

    /** the index of the cis/trans stereo records */
    public static final int CISTRANS_STEREO_INDEX      = 1;

    /** the index of the axial stereo records */
    public static final int AXIAL_STEREO_INDEX         = 2;

    /** the index of the atropisomer stereo records */
    public static final int ATROP_STEREO_INDEX         = 3;

    /** the index of the bicyclo stereo records */
    public static final int BICYCLO_STEREO_INDEX       = 4;


    /**
     * A value indicating that for an atom has no valid stereo descriptor.
     */
    private enum CipValueProblem implements CIPValue {
        /** Query value can not be mapped. */
        NON_MAPPABLE,
        /** Query value is ambiguously mapped. */
        MULTIPLE_MAPPING;
    }

    /**
     * Counts the number of bicyclo record of every atom index in the target
     * in order to know whether multiple records of the same pillar are mapped
     * or not.
     */
    private int[] bicycloAtomCounts = null;

    /**
     * The search instance for that the stereo Matcher is used.
     */
    private StructureSearch searcher = null;

    private MolSearchOptions options;

    private HigherOrderStereoData queryData;
    private HigherOrderStereoData targetData;

    /**
     * Must run before setQuery and setTarget, which read the options captured here.
     */
    @Override
    public void setSearcher(StructureSearch searcher) {
        this.searcher = searcher;

        this.options = searcher.getSearchOptions();
    }

    @Override
    public void setQuery(Molecule query) {
        // The query side is built on searcher.queryData, which holds the query's molstack; the
        // target side uses the searcher itself.
        this.queryData = new HigherOrderStereoData(query, this.options,
                this.searcher.queryData, true);
    }

    @Override
    public void setTarget(Molecule target) {
        this.targetData = new HigherOrderStereoData(target, this.options,
                this.searcher, false);
    }

    /**
     * Return the opposite stereo value based on the given data and stereo type.
     * It can be used when two ligand of same unique pillar are switched.
     *
     * @param record contains the original data of the stereo.
     *
     * @return the opposite stereo value, or the original value if it has no opposite.
     */
    static CIPValue getSwitchedStereoValue(HigherOrderStereoRecord record) {
        // record.value must belong to the enum matching the record type, otherwise the cast throws
        // ClassCastException; a null value throws NullPointerException in the switch.
        switch (record.getType()) {
        case TETRAHEDRAL :
            switch ((TetrahedralStereoValue) record.value) {
            case ODD :
                return TetrahedralStereoValue.EVEN;
            case EVEN :
                return TetrahedralStereoValue.ODD;
            default :
                return record.value;
            }
        case AXIAL :
            switch ((AxialStereoValue) record.value) {
            case ODD :
                return AxialStereoValue.EVEN;
            case EVEN :
                return AxialStereoValue.ODD;
            default :
                return record.value;
            }
        case ATROP :
            switch ((AtropStereoValue) record.value) {
            case ODD :
                return AtropStereoValue.EVEN;
            case EVEN :
                return AtropStereoValue.ODD;
            default :
                return record.value;
            }
        case CIS_TRANS :
            switch ((CisTransStereoValue) record.value) {
            case CIS :
                return CisTransStereoValue.TRANS;
            case TRANS :
                return CisTransStereoValue.CIS;
            default :
                return record.value;
            }
        case BICYCLO :
            switch ((BicycloStereoValue) record.value) {
            case TOWARDS_HIGHER_BRIDGE :
                return BicycloStereoValue.TOWARDS_LOWER_BRIDGE;
            case TOWARDS_LOWER_BRIDGE :
                return BicycloStereoValue.TOWARDS_HIGHER_BRIDGE;
            default :
                return record.value;
            }
        default :
            assert false : "Illegal stereo type used: " + record.getType();
            return record.value;
        }
    }

    @Override
    public void compareAllAtoms(SearchMap map) {
        // Records are calculated once per molecule. Mapped records are rebuilt on every call
        // because they depend on the current input-to-internal mapping.
        if (this.queryData.records == null) {
            this.queryData.calculateStereoRecords();
        }
        if (this.targetData.records == null) {
            this.targetData.calculateStereoRecords();
        }

        this.queryData.mappedRecords = this.queryData.mapRecords();
        this.targetData.mappedRecords = this.targetData.mapRecords();

        // Neighbour filling and bicyclo counting both read the mapped records built above, and
        // refine later relies on bicycloAtomCounts.
        fillLigandNeighbours();
        countBicycloAtoms();

        clearUnmatchedPairs(this.queryData.mappedRecords, this.targetData.mappedRecords, false, map);
        // Target records are checked against the query only for exact stereo search; otherwise a
        // target may carry stereo features the query lacks.
        if (this.options.getStereoSearchType() == SearchConstants.STEREO_EXACT) {
            clearUnmatchedPairs(this.targetData.mappedRecords, this.queryData.mappedRecords, true, map);
        }
    }

    /**
     * Counts bicyclo records per target central atom, so refine clears a pair only after every
     * record of that atom has failed.
     */
    private void countBicycloAtoms() {
        bicycloAtomCounts = new int[this.searcher.targetMolecule.getAtomCount()];
        for (HigherOrderStereoRecord record : this.targetData.mappedRecords[BICYCLO_STEREO_INDEX]) {
            bicycloAtomCounts[record.pillars[0]]++;
        }
    }

    private void fillLigandNeighbours() {
        // the molecules which is treated as query and target in the later steps
        final boolean[] isQuery = new boolean[] {true, false};
        for (boolean q : isQuery) {
            ArrayList<HigherOrderStereoRecord>[] records =
                    q ? this.queryData.mappedRecords : this.targetData.mappedRecords;
            StructureSearch s = q ? this.searcher.queryData : this.searcher;
            // additional step for the HigherOrderStereoType.AXIAL and CIS_TRANS type
            for (int i : new int[] {AXIAL_STEREO_INDEX, CISTRANS_STEREO_INDEX}) {
                Iterator<HigherOrderStereoRecord> it = records[i].iterator();
                while (it.hasNext()) {
                    HigherOrderStereoRecord r = it.next();
                    for (int j = 0; j < r.ligands.length; ++j) {
                        // Only -1 slots are filled, using a neighbour of the matching pillar whose
                        // atom code is -1. If several neighbours qualify, the last one wins.
                        if (r.otherLigands[j] != -1) {
                            continue;
                        }
                        int pIdx = r.pillars[j];
                        for (int nIdx : s.getNeighbours(pIdx)) {
                            if (s.atomCodes[nIdx] == -1) {
                                r.otherLigands[j] = nIdx;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For every stereo type, clears the map pairs between the pillars of records1
     * and the atoms which are not a pillar of any record of the same type in records2.
     *
     * @param records1        records whose pillars are unmapped from the unused atoms
     * @param records2        records whose pillars are kept
     * @param checkQuery      true if records2 belongs to the query (strict mode)
     * @param map             the atom mapping object which is modified.
     */
    private void clearUnmatchedPairs(ArrayList<HigherOrderStereoRecord>[] records1,
                                     ArrayList<HigherOrderStereoRecord>[] records2,
                                     boolean checkQuery, SearchMap map) {

        // number of atoms in the molecule
        int atomCount = !checkQuery ? this.searcher.strAtoms : this.searcher.queryAtomCount;
        // Example: query cis/trans pillars {2, 3} and target cis/trans pillars {10, 11} only;
        // every pair (2, t) and (3, t) with t outside {10, 11} is cleared.
        for (int type = 0; type < records1.length; ++type) {
            boolean[] atomUsed = new boolean[atomCount];
            for (HigherOrderStereoRecord rec : records2[type]) {
                for (int i : rec.pillars) {
                    atomUsed[i] = true;
                }
            }
            for (int i = 0; i < atomCount; ++i) {
                if (atomUsed[i] == false) {
                    for (Iterator<HigherOrderStereoRecord> it = records1[type].iterator(); it.hasNext();) {
                        HigherOrderStereoRecord rec = it.next();
                        for (int j : rec.pillars) {
                            // clearMap takes (query, target). When checkQuery is set, records1
                            // belongs to the target, so the arguments are swapped.
                            if (checkQuery) {
                                map.clearMap(i, j);
                            } else {
                                map.clearMap(j, i); //q, t
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean refine(int newIdx, SearchMap map) {
        boolean hasDeleted = false;
        // Decrements are local to this call; bicycloAtomCounts itself is not changed here.
        int[] tmpBicycloAtomCounts = bicycloAtomCounts.clone();
        for (int t = 0; t < this.queryData.mappedRecords.length; ++t) {
            for (HigherOrderStereoRecord qr : this.queryData.mappedRecords[t]) {
                // Skips query records whose pillars and ligands are all below newIdx - 1; e.g.
                // with newIdx 5, pillars {1, 3} and ligands {0, 2} are skipped.
                if (areIndexesMatched(qr, newIdx) == true) {
                    continue;
                }
                for (HigherOrderStereoRecord tr : this.targetData.mappedRecords[t]) {
                    if (t == BICYCLO_STEREO_INDEX) {
                        // cip is the target value expressed in the query's ligand order.
                        CIPValue cip = compareRecordValues(qr, tr, map);
                        if (cip instanceof CipValueProblem == false) {
                            if (cip != qr.value) {
                                tmpBicycloAtomCounts[tr.pillars[0]]--;
                                // A mismatch clears the pairs only when no other record of the
                                // same target central atom is left to match.
                                if (tmpBicycloAtomCounts[tr.pillars[0]] <= 0) {
                                    clearRecordPairs(qr, tr, map);
                                    hasDeleted = true;
                                }
                                continue;
                            }
                        } else {
                            // An unmappable record only counts against a target atom carrying
                            // several bicyclo records; MULTIPLE_MAPPING never clears anything
                            // here.
                            if (cip == CipValueProblem.NON_MAPPABLE) {
                                if (bicycloAtomCounts[tr.pillars[0]] > 1) { //duplicated bicyclo
                                    tmpBicycloAtomCounts[tr.pillars[0]]--;
                                    if (tmpBicycloAtomCounts[tr.pillars[0]] <= 0) {
                                        if (map.getMap(qr.pillars[0], tr.pillars[0])) {
                                            clearRecordPairs(qr, tr, map);
                                            hasDeleted = true;
                                        }
                                    }
                                    continue;
                                }
                            }
                        }
                    } else {
                        int[][] maps = mapRecordAtoms(qr, tr, map);
                        // Descriptors are compared only for one unambiguous mapping. No mapping
                        // (length 0) or an ambiguous one (length 2) leaves the pairs for later
                        // steps.
                        if (maps.length == 1) {
                            if (!qr.descriptor.equalsTo(tr.descriptor, maps[0])) {
                                clearRecordPairs(qr, tr, map);
                                hasDeleted = true;
                                continue;
                            }
                        }
                    }
                }
            }
        }
        return hasDeleted;
    }

    private void clearRecordPairs(HigherOrderStereoRecord qr,
            HigherOrderStereoRecord tr, SearchMap map) {

        for (int q : qr.pillars) {
            for (int t : tr.pillars) {
                map.clearMap(q, t);
            }
        }
    }

    private CIPValue compareRecordValues(HigherOrderStereoRecord qr,
            HigherOrderStereoRecord tr, SearchMap map) {

        // Each query pillar needs exactly one mappable target pillar, and each query ligand
        // exactly one among the target's ligands and other ligands. Query otherLigands are not
        // checked here.
        for (int qi : qr.pillars) {
            IntVector ti = getMappableAtoms(qi, tr.pillars, map);
            if (ti.size() != 1) {
                return ti.size() == 0 ? CipValueProblem.NON_MAPPABLE :
                                        CipValueProblem.MULTIPLE_MAPPING;
            }
        }
        int switchCount = 0;
        for (int q : qr.ligands) {
            int mappableCount = 0;
            mappableCount += getMappableAtoms(q, tr.ligands, map).size();
            int switchMappableCount = getMappableAtoms(q, tr.otherLigands, map).size();
            mappableCount += switchMappableCount;
            switchCount += switchMappableCount;
            if (mappableCount != 1) {
                return mappableCount == 0 ? CipValueProblem.NON_MAPPABLE :
                                            CipValueProblem.MULTIPLE_MAPPING;
            }
        }
        // switchCount counts query ligands that land on target otherLigands. For cis/trans, one
        // such ligand turns CIS into TRANS, while two cancel out.
        return needsValueSwitch(switchCount, qr) ? getSwitchedStereoValue(tr) : tr.value;
    }

    /**
     * Find all atoms map for which qr and tr has a stereo descriptor.
     * If all of the atoms can be matched to each other the atoms are placed
     * in a standard index order for descriptor matching.
     *
     * @return array of index maps for which query stereo descriptor
     *     and the matched target atoms fulfill the atom mapping,
     *     i.e. atom pairs in index map are present in SearchMap.
     */
    private int[][] mapRecordAtoms(HigherOrderStereoRecord qr,
                    HigherOrderStereoRecord tr, SearchMap map) {
        // Maps query internal indexes to target internal indexes; atoms outside the record stay
        // -1.
        int[] indexMap = new int[map.getQueryAtomCount()];
        Arrays.fill(indexMap, -1);
        for (int qi : qr.pillars) {
            IntVector ti = getMappableAtoms(qi, tr.pillars, map);
            if (ti.size() != 1) {
                // An empty result means no mapping, and a two-element result signals an ambiguous
                // one.
                return ti.size() == 0 ? EmptyArrays.INT2D : new int[2][0];
            }
            indexMap[qi] = ti.get(0);
        }
        for (int q : qr.ligands) {
            IntVector ti = getMappableAtoms(q, tr.ligands, map);
            ti.addAll(getMappableAtoms(q, tr.otherLigands, map));

            if (ti.size() != 1) {
                return ti.size() == 0 ? EmptyArrays.INT2D : new int[2][0];
            }
            indexMap[q] = ti.get(0);
        }
        for (int q : qr.otherLigands) {
            if (q != -1) {
                IntVector ti = getMappableAtoms(q, tr.ligands, map);
                ti.addAll(getMappableAtoms(q, tr.otherLigands, map));
                if (ti.size() != 1) {
                    return ti.size() == 0 ? EmptyArrays.INT2D : new int[2][0];
                }
                indexMap[q] = ti.get(0);
            }
        }

        // For axial descriptors, the central atom (held in input indexes) must be mapped too,
        // otherwise no mapping is returned.
        if (qr.descriptor instanceof AxialStereoDescriptor &&
            tr.descriptor  instanceof AxialStereoDescriptor) {
              AxialStereoDescriptor aq = (AxialStereoDescriptor) qr.descriptor;
              AxialStereoDescriptor at = (AxialStereoDescriptor) tr.descriptor;
            int qidx =
                this.searcher.queryData.molStack.getIdx(MolStack.LayerName.SEARCHER_INPUT,
                        MolStack.LayerName.SEARCH_INTERNAL, aq.getCentralAtomIndex());
            int tidx =
                this.searcher.molStack.getIdx(MolStack.LayerName.SEARCHER_INPUT,
                        MolStack.LayerName.SEARCH_INTERNAL, at.getCentralAtomIndex());
            if (!map.getMap(qidx, tidx)) {
                return EmptyArrays.INT2D;
            }
            indexMap[qidx] = tidx;
        }

        // orient it to compare it with the query descriptor directly.
        int[] qm = new int[this.searcher.queryData.getInputAtomCount()];
        Arrays.fill(qm, -1);

        MolStack.MolStackMapper inputMapper =
            this.searcher.queryData.molStack.getMapper(MolStack.LayerName.SEARCH_INTERNAL,
                    MolStack.LayerName.SEARCHER_INPUT);
        // The result is keyed by query input index and holds target indexes converted through
        // innerToRearrangedMapper, as passed to equalsTo.
        for (int i = 0; i < indexMap.length; ++i) {
            qm[inputMapper.getIdx(i)] =
                this.searcher.innerToRearrangedMapper.getIdx(indexMap[i]);
        }

        int[][] ret = new int[1][];
        ret[0] = qm;
        return ret;
    }

    private IntVector getMappableAtoms(int i, int[] atoms, SearchMap map) {
        IntVector ret = new IntVector(atoms.length);
        for (int j : atoms) {
            // -1 entries stand for an implicit H or an unfilled slot and never match.
            if (j != -1 && map.getMap(i, j)) {
                ret.add(j);
            }
        }
        return ret;
    }

    private boolean needsValueSwitch(int switchCount, HigherOrderStereoRecord qr) {
        // For bicyclo, any ligand found among the target's other ligands switches the value. For
        // the other types, one switch flips it and two cancel.
        if (qr.getType() == HigherOrderStereoType.BICYCLO) {
            return switchCount > 0;
        } else {
            return switchCount == 1;
        }
    }

    /**
     * @return true if the indexes are already matched and so the newIndex won't
     * appear at any other elements of that list.
     */
    private static boolean areIndexesMatched(HigherOrderStereoRecord rec,
                                             int newIndex) {
        for (int idx : rec.pillars) {
            if (idx >= newIndex - 1) {
                return false;
            }
        }
        for (int idx : rec.ligands) {
            if (idx >= newIndex - 1) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isSpecialQueryH(int atomIdx) {
        return this.queryData.isSpecialH(atomIdx);
    }

    @Override
    public boolean isSpecialTargetH(int atomIdx) {
        return this.targetData.isSpecialH(atomIdx);
    }

}
