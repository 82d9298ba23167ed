package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.common.util.TernaryBoolean;
import beldetia.core.calculations.RingClassifier;
import beldetia.enumeration.AromUtil;
import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.MarkushEnumeratorFactory;
import beldetia.enumeration.MolEnumerator;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.supergraph.MarkushAromata;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.SupergraphException;
import beldetia.enumeration.supergraph.util.SupergraphBondClassifier;
import beldetia.formats.MolExporter;
import beldetia.license.Licensable;
import beldetia.markush.MarkushCheckerUtil;
import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParser;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParserTreeConstants;
import beldetia.marvin.util.MolImportUtil;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.options.MarkushAromaticityHandlingOption;
import beldetia.sss.util.IntArrayIntSet;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.EmptyArrays;
import beldetia.util.HitColoringAndAlignmentOptions;
import beldetia.util.HitDisplayUtil;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.transformation.transformers.Aromatizer;
import com.beldetia.search.util.ShortestPath;
import com.beldetia.search.util.rgmol.RgMolBondClassifier;
import com.beldetia.search.util.rgmol.RgMolChecker;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Search algorithm handling Markush targets.
 * 
 */

class MarkushSGSearch extends StructureSearch implements Licensable, SmartsAtomTreeParserTreeConstants {
    /** Marks atoms which can be hydrogen. */
    private static final int CAN_BE_H = 0x1;
    /** Marks atoms which can be non-hydrogen. */
    private static final int CAN_BE_NON_H = 0x2;
    /** Both flags set. */
    private static final int CAN_BE_H_MASK = CAN_BE_H | CAN_BE_NON_H;
    /** The Markush diagram. */
    protected Molecule markushDiagram = null;
    /** The intermediate format Supergraph. */
    Supergraph supergraph = null;
    /** Reference to the union graph. */
    MoleculeGraph unionGraph = null;
    
    /**
     * Creates every enumerator that checkVertexValence uses to try the concrete forms of an
     * ambiguous-valence atom; its license environment is set once in the constructor, before any
     * hit is validated.
     */
    private final MarkushEnumeratorFactory enumeratorFactory = new MarkushEnumeratorFactory(2080);
    
    /** Keeps record of the number of hits per parent group. */
    private Hashtable<Integer, Integer> parentHitCounts = null;
    /** Holds the number of explicit bond slots of the target atoms. */
    private int[] explicitBondSlots = null;
    /** Holds the number of bonds for query atoms. */
    private int[] queryBondCounts = null;
    /** Holds the number of multicenter bond ligands at the Markush atoms. */
    private int[] multicenterLigandCounts = null;
    /** Holds the number of ambiguous bonds per atoms. */
    private int[] ambiguousBondCounts = null;
    private String licenseEnvironment = "";
    /** Holds the alternative target hits for every query atom - more than 1 if Markush diagram has homologies */
    int[][] homologyHitsPerAtom;
    /** When set, the Markush specific checks are switched off. */
    boolean markushDisabled = false;
    /** Rings of the union graph used for the ring count and smallest ring size properties */
    int[][] ringSets = null;
    /** number of rings containing particular atoms */
    int[] ringMemberCounts = null;
    /** cached ring count for particular vertices */
    int[] ringCountValues = null;
    /** this cache is used to speed up smallest ring computation */
    HashMap<MoleculeGraph, ShortestPath> shortestPaths;
    /** cached smallest ring values for some atoms */
    int[] smallestRingSizes = null;
    /** smallest ring minima */
    int[] ringSizeMinima = null;
    /** Needed for checking <code>u</code> atom properties. */
    int[] unsaturatedFlags;
    /** Copy of the union graph with single bonds only. */
    MoleculeGraph singleBondGraph;
    /** Lower and upper limit for the explicit connection counts. */
    int[] minBondCounts;
    /**
     * Allocated together with minBondCounts on the first isExplConnectionOK call, one slot per
     * search graph atom; a -1 in minBondCounts marks an atom whose interval is still uncomputed,
     * and clearCaches resets both to null when the target changes.
     */
    int[] maxBondCounts;
    /** Lower and upper limit for the connection counts. */
    int[] minConnections;
    /**
     * Filled lazily by isConnectionOK, one slot per search graph atom; the pair belongs to the
     * current target only and is nulled by clearCaches.
     */
    int[] maxConnections;
    /** Lower and upper limit for the total H-count. */
    int[] minHydrogens;
    /**
     * Filled lazily by isHydrogenOK, one slot per search graph atom, with -1 in minHydrogens
     * marking atoms not computed yet; relation 62 queries compare only against the maximum.
     */
    int[] maxHydrogens;
    /** Classifies the ring bonds of the Markush diagram. */
    RgMolBondClassifier ringBondClassifier;
    /**
     * Per search graph atom, the number of union neighbours whose bond ringBondClassifier reports
     * as a ring bond; -1 until isRingBondCountOk computes it, and the classifier is built on that
     * same first call.
     */
    int[] ringBondCounts;
    /** Union graph neighbours of the target atoms, stored as index + 1, negated for repeated neighbours. */
    IntArrayIntSet[] atomNeighbourSets;   
    /** Graph union walk of every target atom. */
    int[][] graphUnionWalks;
    /**
     * Indexed by union graph atom: set by computeHydrogenFlags when the atom may stand for
     * hydrogen, that is a hydrogen, an atom list containing atomic number 1, or a singly bonded R
     * atom with a hydrogen-only member.
     */
    BitSet markushHydrogenFlags;
    /**
     * Companion of markushHydrogenFlags, set when the union graph atom may stand for something
     * other than hydrogen. An atom with only the hydrogen flag must be hydrogen, one with both
     * flags is ambiguous, and the interval checks move different bounds for the two cases.
     */
    BitSet markushNonHydrogenFlags;
    /** Logger for this class. */
    private static final Logger LOGGER = Logger.getLogger(MarkushSGSearch.class.getName());                                         

    /**
     * The enumerator factory gets its license environment here, before checkVertexValence can
     * create an enumerator from it.
     */
    MarkushSGSearch() {
        enumeratorFactory.setLicenseEnvironment("FreeMarkushEnumerationForInternalUseLicenseEnvironment");
    }

    /**
     * Sets the current target structure to the given <code>MolStack</code>.
     */
    @Override
    protected void reallySetTargetMolStack(final MolStack molStack) {
        // Reads the original, untransformed input layer; when it is null, the else branch below
        // still runs with a null diagram, so the target ends up empty.
        final Molecule input = molStack.getMol(MolStack.LayerName.SEARCHER_ORIG_INPUT);
        if (input == null) {
            molecule = null;
            markushDiagram = null;
            supergraph = null;
        }
        // A Supergraph input already holds its Markush molecule, so molecule keeps the supergraph
        // and buildSupergraph later skips the rebuild; for a plain Markush molecule, molecule is
        // nulled after the super call so buildSupergraph creates the supergraph on the next
        // search.
        if (input instanceof Supergraph) {
            markushDiagram = ((Supergraph)input).getMolecule();
            super.reallySetTargetMolStack(molStack);
        } else {
            markushDiagram = input;
            super.reallySetTargetMolStack(molStack);
            molecule = null;
        }
        // Caches computed for the previous target (neighbour sets, interval arrays, ring data) are
        // dropped here, because they are indexed by that target's atoms.
        isMarkushSearch = true;
        clearCaches();
    }

    /**
     * Sets the target Markush structure, given either as a Supergraph or as a Markush molecule.
     * 
     * @param query the query molecule
     */
    @Override
    public void setTargetWhichIsTheQuery(final Molecule query) {
        // Mirrors reallySetTargetMolStack for the case where this searcher holds the query side; a
        // null query also falls through to the else branch, leaving molecule and markushDiagram
        // null.
        if (query == null) {
            molecule = null;
            markushDiagram = null;
            supergraph = null;
            super.setTargetWhichIsTheQuery(query);
        }
        // Only a Supergraph is passed to the super setter; for a plain Markush molecule the super
        // setter is not called and molecule stays null until buildSupergraph fills it.
        if (query instanceof Supergraph) {
            super.setTargetWhichIsTheQuery(query);
            markushDiagram = ((Supergraph)query).getMolecule();
        } else {
            markushDiagram = query;
            molecule = null;
        }
        isMarkushSearch = true;
        clearCaches();
    }

    @Override
    protected SearchHit findFirst0() throws SearchException {
        // A fresh table per search, because addToHit and removeFromHit keep running counts per
        // supergraph parent that must start from zero.
        parentHitCounts = new Hashtable<Integer, Integer>();
        // When the query is itself a Markush searcher, its supergraph is built first, so both
        // sides have supergraph indexes before the inherited search starts.
        if (queryData instanceof MarkushSGSearch) {
            ((MarkushSGSearch)queryData).buildSupergraph();
        }
        buildSupergraph();
        return super.findFirst0();
    }
    
    /**
     * Logs the inner index to Markush index map.
     */
    private void logIndexMap() {
        // Each entry is written as search graph index, a dash, then the Markush atom index; atoms
        // without a supergraph atom print their negative origAtomIndexes value instead.
        StringBuilder sb = new StringBuilder();
        sb.append("Supergraph -> markush index map, 0-based:\n");
        for(int i=0; i<searchGraph.getAtomCount(); i++) {
            sb.append(i).append("-");
            if (origAtomIndexes[i]>-1) {
               sb.append(supergraph.getOrigAtomIndex(origAtomIndexes[i])); 
            } else {
               sb.append(origAtomIndexes[i]);
            }
            sb.append("  ");
        }
        LOGGER.fine(sb.toString());
    }

    /**
     * Builds the supergraph of the Markush diagram if needed and refreshes the cached references.
     */
    private void buildSupergraph() throws SearchException {
        // The supergraph is created only when molecule is not yet one and a diagram exists;
        // otherwise only the cached references below are refreshed.
        if (!(molecule instanceof Supergraph) && markushDiagram != null) {
            // Searchability is tested only on the target side; a query Markush searcher skips it.
            if (!_IAmTheQuery && !MarkushCheckerUtil.isSearchable(markushDiagram)) {
                LOGGER.warning("Target is not searchable.");
                throw new SearchException("Target is not searchable.");
            }
            try {
                molecule = new Supergraph();
                // R-group attachments are converted on the diagram before setMolecule reads it;
                // the second argument is true only on the target side.
                MolImportUtil.convertRgroupAttachments(markushDiagram);
                ((Supergraph)molecule).setMolecule(markushDiagram, !_IAmTheQuery);
                // From here on markushDiagram is the molecule the supergraph holds, so original
                // atom indexes returned by the supergraph refer to this object.
                markushDiagram = ((Supergraph)molecule).getMolecule();
            } catch (SupergraphException e) {
                throw new SearchException("Error during supergraph creation:" + e, e);
            }
        }
        // Earlier initialization was made for the previous molecule, so it is cleared before the
        // new supergraph is used.
        unInitialize();
        supergraph = (Supergraph)molecule;
        // unionGraph is taken from the diagram and not copied here; methods that change atomic
        // numbers on it restore them, while createSingleBondGraph makes its own copy.
        unionGraph = markushDiagram.getGraphUnion();
    }

    /**
     * Transforms polymers on the Markush diagram instead of the supergraph and rebuilds the
     * <code>Supergraph</code> for the transformed molecule.
     */
    @Override
    protected void transformPolymers(boolean qry) throws SearchException {
        // Polymer transformation works on the Markush diagram, not on the supergraph, so molecule
        // is temporarily set to the diagram, transformed by the super method, moved back into
        // markushDiagram and nulled to force a new supergraph.
        boolean markushQuery = qry && queryData instanceof MarkushSGSearch;
        Molecule diagram;
        if (markushQuery) {
            MarkushSGSearch markushQueryData = (MarkushSGSearch)queryData;
            queryData.molecule = markushQueryData.markushDiagram;
            super.transformPolymers(qry);
            markushQueryData.markushDiagram = queryData.molecule;
            queryData.molecule = null;
            // buildSupergraph replaces markushDiagram with the supergraph's molecule, so the
            // transformed diagram is saved here and put back afterwards.
            diagram = markushQueryData.markushDiagram;
            markushQueryData.buildSupergraph();
            markushQueryData.markushDiagram = diagram;
        }
        // When qry is false only this searcher's own fields go through the same swap; the query
        // block above runs only when qry is true and the query is a Markush searcher.
        if (!qry) {
            molecule = markushDiagram;
            super.transformPolymers(qry);
            markushDiagram = molecule;
            molecule = null;
            diagram = markushDiagram;
            buildSupergraph();
            markushDiagram = diagram;
        }
    }

    /**
     * @param ind current atom index to be added to the <code>SearchHit</code>
     * @return <code>true</code> if the index is valid
     */
    @Override
    protected boolean isCompatibleIdx(int ind) {
        if (!super.isCompatibleIdx(ind)) {
            return false;
        }
        return true;
    }

    /**
     * Converts the hit atom indices to the indices of the Markush diagram.
     * @param hit inner representation
     * @return <code>SearchHit</code> with the correct atom indices
     */
    @Override
    protected SearchHit restoreHitIndexes(SearchHit hit) {
        // All hit restoration goes through toMarkushHit, which returns per query atom lists of
        // indexes instead of one index each.
        return toMarkushHit(hit);
    }

    /**
     * Converts the supergraph atom indices of the hit to atom indices of the Markush diagram.
     */
    private int[] toOrigAtomIndexes(int[] hit) {
        // Returns a new array the length of the hit; the input is not changed.
        int[] origIndexes = new int[hit.length];
        for (int i = 0; i < hit.length; i++) {
            int hitIndex = hit[i];
            // special values are kept as they are
            if (hitIndex < -supergraph.getAtomCount()) {
                origIndexes[i] = hitIndex;
            } else {
                origIndexes[i] = (hitIndex < 0) ? -supergraph.getOrigAtomIndex(-hitIndex - 1) - 1 : supergraph.getOrigAtomIndex(hitIndex);
            }
        }
        return origIndexes;
    }

    /**
     * Converts the inner hit to a hit holding the alternative atom indexes of every query atom.
     */
    private SearchHit toMarkushHit(SearchHit hit) {
        // Works in rounds: alternatives per query atom are spread into rows, each row is restored
        // to non-rearranged order, rows are folded back to per-atom lists, optionally mapped to
        // Markush indexes, spread into rows again for polymer restoration, and finally folded into
        // the SearchHit.
        clearAmbiguousHits();
        int[] pi = hit.getSingleHit();
        // collect the alternative target hits of every query atom
        int[][] markushHits = new int[pi.length][];
        for (int i = 0; i < pi.length; i++) {
            markushHits[i] = getQHomologyHits(i, pi[i]);
        }
        // The per-atom alternatives are kept in homologyHitsPerAtom, so they stay available after
        // this method returns.
        homologyHitsPerAtom = markushHits;
        // Each row takes the k-th alternative of every atom, padding shorter lists with their
        // first entry.
        ArrayList<int[]> markushHitList = enumerateHitCombinations(markushHits);
        for (int i = 0; i < markushHitList.size(); i++) {
            markushHitList.set(i, restoreRearrangedSingleHitIndexes(restoreSingleHitIndexes((markushHitList.get(i)))));
        }
        // Folding back cuts the padding, so each query atom again gets only its own alternatives.
        int[][] cumulativeHits = transposeHitLists(markushHitList);
        // With hit index type 0 each atom's list is mapped to Markush diagram indexes; the clone
        // keeps the supergraph indexes, which addRgroupAtoms needs to climb the parent chain.
        if (searchOptions.getHitIndexType() == 0) {
            for (int i = 0; i < cumulativeHits.length; i++) {
                int[] tmp = cumulativeHits[i].clone();
                cumulativeHits[i] = toOrigAtomIndexes(cumulativeHits[i]);
                // Negative entries other than the first are dropped, so each list stays non-empty
                // for the next enumeration.
                cumulativeHits[i] = dropNegativeIndexes(cumulativeHits[i]);
                cumulativeHits[i] = addRgroupAtoms(cumulativeHits[i], tmp);
            }
        }
        // A second spread is needed because restorePolymerTransformationSingleHit works on one
        // complete single hit at a time.
        ArrayList<int[]> cumulativeNonRearrangedHits = enumerateHitCombinations(cumulativeHits);
        for (int i = 0; i < cumulativeNonRearrangedHits.size(); i++) {
            final int[] hits = cumulativeNonRearrangedHits.get(i);
            cumulativeNonRearrangedHits.set(i, super.restorePolymerTransformationSingleHit(hits));
        }
        int[][] transposedHits = transposeHitLists(cumulativeNonRearrangedHits);
        return new SearchHit(transposedHits);
    }

    /**
     * Drops the negative integers from the given array, except the first element.
     * @param indexes array of integers
     * @return the filtered array
     */
    private int[] dropNegativeIndexes(int[] indexes) {
        // Builds a new array; the input is unchanged. For [-1, 5, -3, 7] the result is [-1, 5, 7];
        // for [-2] it is [-2], so the result is never empty for a non-empty input.
        IntVector res = new IntVector();
        for (int i = 0; i < indexes.length; i++) {
            if (i == 0 || indexes[i] >= 0) {
                res.add(indexes[i]);
            }
        }
        return res.toArray();
    }

    /**
     * Adds the R atoms of the parent groups of the hit atoms to the current hit.
     * @param hitIdx current non-rearranged hit
     * @param ind original hit indexes
     * @return a new hit array with the newly added parent atom indexes
     */
    private int[] addRgroupAtoms(int[] hitIdx, int[] ind) {
        // Only R-group molecules have R atoms to add; an empty hit is returned as it is. The
        // result starts with every entry of hitIdx and then appends each R atom index not yet
        // present.
        if (this.markushDiagram instanceof RgMolecule && (hitIdx.length > 0)) {
            IntVector hs = new IntVector();
            for (int i = 0; i < hitIdx.length; i++) {
                hs.add(hitIdx[i]);
            }
            for (int i = 0; i < ind.length; i++) {
                int atIdx;
                // Only indexes inside the supergraph range are followed; special marks below
                // -atomCount and indexes past the end are skipped.
                if (ind[i] < -supergraph.getAtomCount() || ind[i] >= supergraph.getAtomCount()) {
                    continue;
                }
                // Negative entries encode supergraph index i as -(i+1), so -3 is decoded to 2.
                atIdx = (ind[i] < 0) ? -ind[i] - 1 : ind[i];
                int pid = supergraph.getID(atIdx);
                // Climbs every ancestor up to the root, where getParentIDByID returns -1;
                // ancestors without an original atom (index -1) are passed over but the climb
                // continues through them.
                while ((pid = supergraph.getParentIDByID(pid)) != -1) {
                    int patIdx = supergraph.getOrigAtomIndexByID(pid);
                    if (patIdx != -1) {
                         if (this.markushDiagram.getAtom(patIdx).getAtno() == MolAtom.RGROUP && !hs.contains(patIdx)) {
                             hs.add(patIdx);
                        }
                    }
                }
            }
            return hs.toArray();
        }
        return hitIdx;
    }

    /**
     * Transposes <code>int[]</code> lists. If the combinations contain lists of dimension n, transposed hit lists contain
     * n arrays corresponding to the n atoms of the query.
     * @param hitList list of int arrays
     * @return transposed list
     */
    private int[][]transposeHitLists(ArrayList<int[]> hitList) {
        // Precondition: hitList is non-empty and all rows have the same length. For column i,
        // values are taken row by row until a later row repeats the first row's value, which is
        // the padding enumerateHitCombinations adds. Example: rows [4,6] and [9,6] give columns
        // [4,9] and [6].
        int[][] transposedHits = new int[hitList.get(0).length][];
        for (int i = 0; i < transposedHits.length; i++) {
            IntVector currHit = new IntVector();
            int prevValue = hitList.get(0)[i];
            for (int j = 0; j < hitList.size(); j++) {
                int currValue = hitList.get(j)[i];
                if (j != 0 && currValue == prevValue) {
                    break;
                } else {
                    currHit.add(currValue);
                }
            }
            transposedHits[i] = currHit.toArray();
        }
        return transposedHits;
    }

    /**
     * Produces as many rows as the longest list, at least one; row k holds the k-th entry of each
     * list, or its first entry when the list is shorter, so every list must be non-empty. Example:
     * {[4,9],[6]} gives rows [4,6] and [9,6]; last stays false while any list still has an entry
     * after position k.
     */
    private ArrayList<int[]> enumerateHitCombinations(int[][] pi) {
        ArrayList<int[]> res = new ArrayList<int[]>();
        boolean last = false;
        int hitIndex = 0;
        while (!last) {
            last = true;
            int[] tmp = new int[pi.length];
            for (int i = 0; i < pi.length; i++) {
                if (pi[i].length > hitIndex) {
                    tmp[i] = pi[i][hitIndex];
                    if (pi[i].length > hitIndex + 1) {
                        last = false;
                    }
                } else {
                    tmp[i] = pi[i][0];
                }
            }
            res.add(tmp);
            hitIndex++;
        }
        return res;
    }

    /**
     * Provides all alternative target matches of the query atom.
     * @param qAt query atom index
     * @param tAt target atom index
     * @return the target indices
     */
    protected int[] getQHomologyHits(int qAt, int tAt) {
        // Only the target atom itself is returned, so every query atom has exactly one alternative
        // and the combination steps in toMarkushHit produce a single row.
        int[] res = new int[1];
        res[0] = tAt;
        return res;
    }

    /**
     * Implicit hydrogen handling
     */
    @Override
    protected void selectInitMode() {
        HydrogenInitMode initmode = HydrogenInitMode.INITMODE_EXPLICIT;
        // Without expanded Markush features the inherited hydrogen handling applies; otherwise the
        // target uses explicit mode and the query is set to special-hydrogens-only mode when
        // Markush checks and implicit H matching are both on.
        if (molecule instanceof Supergraph && !((Supergraph)molecule).hasExpandedMarkushFeature(true)) {
            super.selectInitMode();
            return;
        }
        setInitMode(initmode);
        InitializationIndicator temp = queryData.initIndicator;
        // the init indicator of the query is cleared while its init mode is set
        queryData.initIndicator = null;
        if (!markushDisabled && searchOptions.getImplicitHMatching() != SearchConstants.IMPLICIT_H_MATCHING_DISABLED) {
            queryData.setInitMode(HydrogenInitMode.INITMODE_SPECIAL_HYDROGENS_ONLY);
        } else {
            queryData.setInitMode(initmode);
        }
        queryData.initIndicator = temp;
    }

    /**
     * @return always true
     */
    @Override
    protected boolean preCheck() {
        return true;
    }

    @Override
    protected void selectStereoModel() {
        getSearchOptions().setStereoModel(SearchUtil.selectStereoModel(getSearchOptions(), true));
    }
    
    /**
     * Checks whether the supergraph atoms behind the two atoms are compatible.
     * @param qAt first atom index
     * @param tAt second atom index
     * @return <code>true</code> if the atoms can be matched
     */
    @Override
    protected boolean areCompatibleAtoms(int qAt, int tAt) {
        // Both indexes are search graph indexes of this target. An atom without a supergraph atom
        // (negative entry) is compatible with anything; otherwise the supergraph decides on the
        // two supergraph indexes.
        final int orig = origAtomIndexes[qAt];
        final int tAtOrig = origAtomIndexes[tAt];
        if (orig < 0 || tAtOrig < 0) {
            return true;
        }
        return supergraph.isCompatible(orig, tAtOrig);
    }

    /**
     * Checks whether the candidate atom is compatible with the atoms of the current hit.
     * 
     * @param pairedCount number of query neighbours paired so far
     * @param tOffset first bond slot of the target atom
     * @param candidate the candidate target neighbour
     * @return <code>true</code> if the candidate atom is compatible with the current hit
     */
    @Override
    protected boolean isCompatibleWithTheRest(int pairedCount, int tOffset, int candidate) {
        // Each already paired query neighbour contributes the target atom found at its bond slot
        // of the target atom; the candidate must be compatible with every one of them, so one
        // incompatible pair rejects it.
        for (int i = 0; i < pairedCount; i++) {
            if (queryData.ind[i] == usdLength - 1) {
                // a neighbour on the extra or homology node (Markush MCS) has no bond slot
                continue;
            }
            int tAt = bondToAtoms[tOffset + queryData.ind[i]];
            if (!areCompatibleAtoms(tAt, candidate)) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected boolean isValidHitInner(SearchHit hit) throws SearchException {
        // Returns false at the first failing check, in this order: stereo parity, FULL
        // completeness, user defined homology group completeness, ambiguous valences, ambiguous
        // aromaticity, then the D, u, X and H property checks, which are skipped when Markush
        // checks are disabled.
        boolean valid = true;
        int[] mapping = hit.getSingleHit();
        if (!isChiralityMatching()) {
            return false;
        }
        // Only FULL and FULL_FRAGMENT searches require every target atom that could coexist with
        // the hit to be matched.
        final boolean isStructureExpand = searchOptions.getSearchType() == SearchConstants.FULL
                || searchOptions.getSearchType() == SearchConstants.FULL_FRAGMENT;
        if (isStructureExpand) {
            final int[] excluded = getExcludedIndexes(mapping);
            final int[] frag = getFragIds();
            // Fragment ids touched by the hit; in FULL_FRAGMENT mode only unmatched atoms in those
            // fragments are considered.
            final BitSet touched = new BitSet();
            for (int t : mapping) {
                if (t >= 0 && origAtomIndexes[t] >= 0) {
                    touched.set(frag[origAtomIndexes[t]]);
                }
            }
            // Hydrogens, atoms without a supergraph atom and atoms already in the hit are skipped;
            // a remaining atom compatible with the whole hit and with every excluded
            // hydrogen-member atom should have been matched, so finding one rejects the hit.
            for (int i = 0; i < searchGraph.getAtomCount(); i++) {
                int qAt = origAtomIndexes[i];
                if (qAt < 0 || searchGraph.getAtno(i) == 1 || getMatchingQuery(mapping, i) != -1) {
                    continue;
                }
                if (searchOptions.getSearchType() == SearchConstants.FULL_FRAGMENT && !touched.get(frag[qAt])) {
                    continue;
                }
                final boolean isCompletelyExcluded = isCompatibleWithAll(qAt, mapping) && isCompatibleWithAll(qAt, excluded);
                if (isCompletelyExcluded) {
                    if (searchOptions.verbose) {
                        System.err.println("FULL: Atom " + qAt + " should be in hit, but is missing.\n  " +
                                "So rejecting hit(inner repr.):" + Arrays.toString(mapping));
                    }
                    return false;
                }
            }
        }
        // Fails when the completeHG option is on and a compatible atom of a user defined homology
        // group is missing from the hit.
        if (!isValidUserDefHgHit(mapping)) {
            LOGGER.fine("isValidUserDefHgHit() fails");
            return false;
        }
        // The valence and aromaticity checks below use the non-rearranged index order returned by
        // restoreSingleHitIndexes.
        int[] restored = restoreSingleHitIndexes(mapping);
        // Valences are enumerated only when a valence-queried atom hits an atom of ambiguous
        // valence.
        if (hasAmbiguousAromaticHit(restored) && !checkValences(restored)) {
            return false;
        }

        // dealing with aromaticity for Markush Diagrams
        boolean isAromatizedSearch = needsAmbiguousAromaticCheck();
        // needsAmbiguousAromaticCheck depends on hasAmbigArom, which getTargetAromaticity sets
        // when matching met an ambiguous aromatic target atom.
        if (isAromatizedSearch && !checkAmbiguousAromaticHit(restored)) {
            return false;
        }

        // check the 'D' property
        if (!markushDisabled && !checkBondCountRange(mapping)) {
            LOGGER.fine("isValidHitInnerDProperty fails");
            return false;
        }
        // check the 'u' property
        if (queryData.hasUnSaturatedFlag && !markushDisabled && !checkUnsaturatedAtoms(mapping)) {
            LOGGER.fine("isValidHitInnerUProperty fails");
            return false;
        }
        // check the 'X' property
        if (queryData.connectionCounts != null && !markushDisabled && !checkConnectionRange(mapping)) {
            LOGGER.fine("isValidHitInnerXProperty fails");
            return false;
        }
        // check the 'H' property
        if (queryData.hydrogenCountLength > 0 && !markushDisabled && !checkHydrogenRange(mapping)) {
            LOGGER.fine("isValidHitInnerHProperty fails");
            return false;
        }
        return valid;
    }

    /**
     * Checks the hydrogen counts at the atoms of the hit against the H property of the query.
     * @param hit the current hit
     * @return <code>true</code> if the H count of the hit matches the query
     */
    private boolean checkHydrogenRange(int[] hit) {
        // Recomputes the H interval over the whole hit, where the bonded matched atoms are known:
        // implicit H is taken as if all bonds were single, then reduced by each extra bond order.
        // maxHCnt takes the larger reduction and so ends as the lower bound, minHCnt as the upper
        // bound.
        if (singleBondGraph == null) {
            singleBondGraph = createSingleBondGraph();
        }
        MolBond bond;
        for (int qAt = 0; qAt < queryData.hydrogenCountLength; qAt++) {
            final int currQAt = queryData.origAtomIndexes[qAt];
            if (queryData.hydrogenCountQueries[qAt] != -1) {
                MolAtom qa = queryData.atoms[currQAt];
                int tAt = hit[qAt];
                // The single-bond copy gives the H count for all-single bonds; its atomic number
                // is overwritten with the supergraph atom's, and the change stays on the copy.
                MolAtom a = singleBondGraph.getAtom(supergraph.getOrigAtomIndex(origAtomIndexes[tAt]));
                if (HomologyConstants.isHomology(a.getAliasstr()))
                    continue;
                a.setAtno(supergraph.getAtom(origAtomIndexes[tAt]).getAtno());
                int minHCnt = a.getImplicitHcount();
                int maxHCnt = minHCnt;
                HashSet<Integer> set = new HashSet<Integer>();
                // Starts from all union neighbours of the target atom, stored as index+1 and
                // negated for repeated ones; neighbours reached through the hit are removed below,
                // leaving those outside the hit.
                int[] arr = atomNeighbourSets[tAt].toArray();
                for (int element: arr)
                    set.add(element);
                // Decrement Hcount using all neighbor
                for (int i = 0; i < queryData.searchGraph.getAtomCount(); i++) {
                    // For each query neighbour, the walk of its target atom is struck from the set
                    // in either sign, since that bond is accounted for through the query bond.
                    MolAtom at = queryData.atoms[queryData.origAtomIndexes[i]];
                    if ((bond = qa.getBondTo(at)) != null) {
                        // increment Hcount via hydrogen neighbour in query
                        if (at.getAtno() == 1) {
                            minHCnt++;
                            maxHCnt++;
                        }
                         
                        int[] walk = graphUnionWalks[hit[i]];
                        for (int j = 0; j < walk.length; j++) {
                            if (!set.remove(walk[j] + 1))
                                set.remove(-walk[j] - 1);
                        }
                        
                        // The query bond's extra-order range is intersected with that of the
                        // supergraph bond when both ends have supergraph atoms. Example: a query
                        // bond of type 0 gives {0,2}, a type 2 supergraph bond {1,1}, so the
                        // intersection is {1,1} and one H comes off each end.
                        int[] countIntervalOfExplicitBond = getBondHydrogenRange(bond.getType());
                        int[] hydBondCount = countIntervalOfExplicitBond;
                        if (origAtomIndexes[tAt] >= 0 && origAtomIndexes[hit[i]] >= 0) {
                            MolBond originalBond = supergraph.getAtom(origAtomIndexes[tAt]).getBondTo(supergraph.getAtom(origAtomIndexes[hit[i]]));
                            hydBondCount = originalBond == null ? countIntervalOfExplicitBond : getBondHydrogenRange(originalBond.getType());
                        }
                        if (countIntervalOfExplicitBond[0] > hydBondCount[0]) 
                            hydBondCount[0] = countIntervalOfExplicitBond[0];
                        if (countIntervalOfExplicitBond[1] < hydBondCount[1])
                            hydBondCount[1] = countIntervalOfExplicitBond[1];
                        maxHCnt -= hydBondCount[1];
                        minHCnt -= hydBondCount[0];	
                    }
                }
                // Decrement Hcount using all subgraph neighbor
                if (set.size() > 0) {
                    int[] subgraphHit = graphUnionWalks[tAt];
                    for (int z = subgraphHit.length - 1; z >= 0; z--) {
                        MolAtom sourceAtom = unionGraph.getAtom(subgraphHit[z]);
                        for (Integer value : set) {
                            // Entries are index+1, possibly negated, so the absolute value minus
                            // one yields the union graph index.
                            int targetAtIdx = Math.abs(value.intValue()) - 1;
                            MolAtom targetAtom = unionGraph.getAtom(targetAtIdx);
                            if ((bond = sourceAtom.getBondTo(targetAtom)) != null) {
                                int[] countIntervalOfExplicitBond = getBondHydrogenRange(bond.getType());
                                maxHCnt -= countIntervalOfExplicitBond[1];
                                minHCnt -= countIntervalOfExplicitBond[0];
                                if (markushHydrogenFlags.get(targetAtIdx)) {
                                    minHCnt++;
                                    if (!markushNonHydrogenFlags.get(targetAtIdx))
                                        maxHCnt++;
                                }
                            }
                        }
                    } 
                }
                // When R group is attached to the atom via multicenter bond, hydrogen can be attached to the atom
                for (Sgroup sgroup: markushDiagram.findAllSgroupContaining(markushDiagram.getAtom(supergraph.getOrigAtomIndex(origAtomIndexes[tAt])))) {
                    if (sgroup instanceof MulticenterSgroup) {
                        MulticenterSgroup mcsg = (MulticenterSgroup)sgroup;
                        // The central atom's first bond range is removed plus one for the
                        // attachment itself; when the ligand of the central atom may be hydrogen,
                        // one is added back to minHCnt, and to maxHCnt as well if it can only be
                        // hydrogen.
                        int[] countIntervalOfExplicitBond = getBondHydrogenRange(mcsg.getCentralAtom().getBond(0).getType());
                        maxHCnt -= (countIntervalOfExplicitBond[1] + 1);
                        minHCnt -= (countIntervalOfExplicitBond[0] + 1);
                        int index = markushDiagram.indexOf(mcsg.getCentralAtom().getLigand(0));
                        if (markushHydrogenFlags.get(index)) {
                            minHCnt++;
                            if (!markushNonHydrogenFlags.get(index))
                                maxHCnt++;
                        }
                    }
                }
                // Relation 61 needs the query count inside [maxHCnt, minHCnt]; relation 62 fails
                // only when it exceeds minHCnt. Any other relation passes.
                if (queryData.hydrogenCountRelations[qAt] == 61
                                && (queryData.hydrogenCountQueries[qAt] < maxHCnt || queryData.hydrogenCountQueries[qAt] > minHCnt)
                                || queryData.hydrogenCountRelations[qAt] == 62 && queryData.hydrogenCountQueries[qAt] > minHCnt)
                    return false;
            }
        }
        return true;
    }

    /**
     * Checks the connection count of the hit atoms against the X property of the query.
     * @param hit the current hit
     * @return <code>true</code> if the X property of the hit matches the query
     */
    private boolean checkConnectionRange(int[] hit) {
        // Same structure as checkHydrogenRange for X: implicit H plus bonds of the single-bond
        // copy, minus extra bond orders, with multicenter ligands that may be hydrogen widening
        // the bounds. Example: a carbon with two neighbours has 2 implicit H in the copy, so X
        // starts at 4; a double bond to one neighbour removes 1, leaving [3,3].
        if (queryData.connectionCounts == null) {
            return true;
        }
        MolBond bond;
        if (singleBondGraph == null) {
            singleBondGraph = createSingleBondGraph();
        }
        for (int qAt = 0; qAt < queryData.connectionCounts.length; qAt++) {
            int qXCount = queryData.connectionCounts[qAt];
            if (qXCount != -1) {
                MolAtom qa = queryData.atoms[queryData.origAtomIndexes[qAt]];
                int tAt = hit[qAt];
                final int origIdx = supergraph.getOrigAtomIndex(origAtomIndexes[tAt]);
                MolAtom a = singleBondGraph.getAtom(origIdx);
                if (HomologyConstants.isHomology(a.getAliasstr()))
                    continue;
                a.setAtno(supergraph.getAtom(origAtomIndexes[tAt]).getAtno());
                int minXCount = a.getImplicitHcount() + a.getBondCount();
                int maxXCount = minXCount;
                HashSet<Integer> set = new HashSet<Integer>();
                int[] arr = atomNeighbourSets[tAt].toArray();
                for (int element: arr)
                    set.add(element);
                // Decrement bondCount using all neighbor
                for (int idx = 0; idx < queryData.searchGraph.getAtomCount(); idx++) {
                    MolAtom atom = queryData.atoms[queryData.origAtomIndexes[idx]];
                    if ((bond = qa.getBondTo(atom)) != null) {
                        int[] walk = graphUnionWalks[hit[idx]];
                        for (int j = 0; j < walk.length; j++) {
                            if (!set.remove(walk[j] + 1))
                                set.remove(-walk[j] - 1);
                        }
                        int[] countIntervalOfExplicitBond = getBondHydrogenRange(bond.getType());
                        int[] hydBondCount = countIntervalOfExplicitBond;
                        if (origAtomIndexes[tAt] >= 0 && origAtomIndexes[hit[idx]] >= 0) {
                            MolBond originalBond = supergraph.getAtom(origAtomIndexes[tAt]).getBondTo(supergraph.getAtom(origAtomIndexes[hit[idx]]));
                            hydBondCount = originalBond == null ? countIntervalOfExplicitBond : getBondHydrogenRange(originalBond.getType());
                        }
                        if (countIntervalOfExplicitBond[0] > hydBondCount[0]) 
                            hydBondCount[0] = countIntervalOfExplicitBond[0];
                        if (countIntervalOfExplicitBond[1] < hydBondCount[1])
                            hydBondCount[1] = countIntervalOfExplicitBond[1];
                        // Here minXCount takes the larger reduction, so it stays the lower bound
                        // and the test below is a plain [minXCount, maxXCount] range.
                        minXCount -= hydBondCount[1];
                        maxXCount -= hydBondCount[0];
                        
                    } 
                }
                // Decrement count using all subgraph neighbor
                if (set.size() > 0) {
                    int[] subgraphHit = graphUnionWalks[tAt];
                    for (int z = subgraphHit.length - 1; z >= 0; z--) {
                        MolAtom sourceAtom = unionGraph.getAtom(subgraphHit[z]);
                        for (Integer value : set) {
                            int targetAtIdx = Math.abs(value.intValue()) - 1;
                            MolAtom targetAtom = unionGraph.getAtom(targetAtIdx);
                            if ((bond = sourceAtom.getBondTo(targetAtom)) != null) {
                                int[] countIntervalOfExplicitBond = getBondHydrogenRange(sourceAtom.getBondTo(targetAtom).getType());
                                minXCount -= countIntervalOfExplicitBond[1];
                                maxXCount -= countIntervalOfExplicitBond[0];      
                            }
                        }
                    }
                }
                // When R group is multicenter
                for (Sgroup sgroup: markushDiagram.findAllSgroupContaining(markushDiagram.getAtom(origIdx))) {
                    if (sgroup instanceof MulticenterSgroup) {
                        MulticenterSgroup mcsg = (MulticenterSgroup)sgroup;
                        int[] countIntervalOfExplicitBond = getBondHydrogenRange(mcsg.getCentralAtom().getBond(0).getType());
                        minXCount -= countIntervalOfExplicitBond[1];
                        maxXCount -= countIntervalOfExplicitBond[0];
                        int index = markushDiagram.indexOf(mcsg.getCentralAtom().getLigand(0));
                        // A multicenter ligand that may be hydrogen widens the upper bound by one,
                        // and the lower bound too when it can only be hydrogen.
                        if (markushHydrogenFlags.get(index)) {
                            maxXCount++;
                            if (!markushNonHydrogenFlags.get(index))
                                minXCount++;
                        }
                    }
                }
                if (qXCount < minXCount || qXCount > maxXCount)
                    return false;
            }
        }
        return true;
    }

    /**
     * Check that unsaturated atoms have multiple bonds.
     * @param hit current hit
     * @return <code>true</code> if the hit contains the correct unsaturated atoms
     */
    private boolean checkUnsaturatedAtoms(int[] hit) {
        // Only query atoms with u=1 whose target flag is 2, bonds that may but need not be
        // multiple, are checked against the hit; flag 1 atoms are unsaturated for sure.
        for (int qAt = 0; qAt < queryData.searchGraph.getAtomCount(); qAt++) {
            MolAtom qa = queryData.atoms[queryData.origAtomIndexes[qAt]];
            int tAt = hit[qAt];
            if (qa.getQPropAsInt("u") == 1 && unsaturatedFlags[tAt] == 2) {
                HashSet<Integer> set = new HashSet<Integer>();
                int[] arr = atomNeighbourSets[tAt].toArray();
                for (int element: arr)
                	set.add(element);
                // pass each neighbor within the hit
                boolean hasUDefinedNeighborAtom = false;
                // Stops at the first neighbour that makes the atom unsaturated: a query bond of
                // class 1 suffices, while a class 2 query bond counts only when the supergraph
                // bond between the matched atoms has a nonzero class.
                for (int i = 0; i < queryData.searchGraph.getAtomCount() && !hasUDefinedNeighborAtom; i++) {
                    MolAtom qa2 = queryData.atoms[queryData.origAtomIndexes[i]];
                    MolBond bond = qa.getBondTo(qa2);
                    if (bond != null) {
                        int[] walk = graphUnionWalks[hit[i]];
                        for (int j = 0; j < walk.length; j++)
                            if (!set.remove(walk[j] + 1))
                                set.remove(-walk[j] - 1);
                    	int bondVal = getBondClass(bond.getType());
                        if (bondVal == 1) {
                            hasUDefinedNeighborAtom = true;
                        } else if (bondVal == 2) {
                            final boolean isRgroupOrder = origAtomIndexes[tAt] >= 0 && origAtomIndexes[hit[i]] >= 0;
                            MolBond bond2 = isRgroupOrder ? supergraph.getAtom(origAtomIndexes[tAt]).getBondTo(supergraph.getAtom(origAtomIndexes[hit[i]])) : null;
                            if (bond2 != null && getBondClass(bond2.getType()) != 0) {
                                hasUDefinedNeighborAtom = true;
                            }
                        }
                        
                    }
                }
                // check the additional neighbors in the unionGraph
                if (!hasUDefinedNeighborAtom && set.size() > 0) {
                    int cnt = bondCounts[tAt];
                    int offset = bondOffsets[tAt];
                    MolAtom sAtom = supergraph.getAtom(origAtomIndexes[tAt]);
                    for (int i = offset; i < offset + cnt && !hasUDefinedNeighborAtom; i++) {
                        int[] graphUnionHit = graphUnionWalks[bondToAtoms[i]];
                        if (graphUnionHit == null || graphUnionHit.length == 0) {
                            continue;
                        }
                        int l = 0;
                        while (l < graphUnionHit.length && !set.contains(graphUnionHit[l] + 1)) {
                            l++;
                        }
                        if (l < graphUnionHit.length && set.contains(graphUnionHit[l] + 1)) {
                            MolBond bond2 = sAtom.getBondTo(supergraph.getAtom(origAtomIndexes[bondToAtoms[i]]));
                            if (bond2 != null && getBondClass(bond2.getType()) != 0) {
                                hasUDefinedNeighborAtom = true;
                            }
                        }
                    }
                }
                // No neighbour could supply a multiple bond, so the u=1 query atom fails.
                if (!hasUDefinedNeighborAtom)
                	return false;
            }
        }
        return true;
    }

    /**
     * Check whether explicit bond count of the atoms is between the <code>D</code> property query intervals for each query atom.
     * Atoms connected to multicenter bonds are handled as well.
     * @param hit the current hit
     * @return <code>true</code> if the bond counts of the hit matches the query
     */
    private boolean checkBondCountRange(int[] hit) {
        // D check over the hit: start from the union graph bond count and subtract explicit
        // hydrogen neighbours of the query; then each outside neighbour or multicenter ligand that
        // may be hydrogen lowers maxBondCount, and minBondCount only when it must be hydrogen, so
        // maxBondCount ends as the lower bound.
        if (queryData.explicitConnectionCounts == null) {
            return true;
        }
        for (int qAt = 0; qAt < queryData.explicitConnectionCounts.length; qAt++) {
            int currQAt = queryData.origAtomIndexes[qAt];
            int qBondCount = queryData.explicitConnectionCounts[qAt];
            if (qBondCount != -1) {
                MolAtom qa = queryData.atoms[currQAt];
                int tAt = hit[qAt];
                // Unlike singleBondGraph, unionGraph is not copied, so the atomic number is
                // swapped in only around getBondCount and restored right after.
                MolAtom a = unionGraph.getAtom(supergraph.getOrigAtomIndex(origAtomIndexes[tAt]));
                if (HomologyConstants.isHomology(a.getAliasstr()))
                    continue;
                int atno = a.getAtno();
                a.setAtno(supergraph.getAtom(origAtomIndexes[tAt]).getAtno());
                int minBondCount = a.getBondCount();
                a.setAtno(atno);
                int maxBondCount = minBondCount;
                HashSet<Integer> set = new HashSet<Integer>();
                int[] arr = atomNeighbourSets[tAt].toArray();
                for (int element: arr)
                    set.add(element);
                // Decrement bond count using all neighbor
                for (int i = 0; i < queryData.searchGraph.getAtomCount(); i++) {
                    MolAtom at = queryData.atoms[queryData.origAtomIndexes[i]];
                    if (qa.getBondTo(at) != null) {
                        if (at.getAtno() == 1) {
                            minBondCount--;
                            maxBondCount--;
                        }
                        int[] walk = graphUnionWalks[hit[i]];
                        for (int z = 0; z < walk.length; z++) {
                            if (!set.remove(walk[z] + 1))
                                set.remove(-walk[z] - 1);
                        }
                    }
                }
                // Example: bond count 3, one outside neighbour that may be H or not and one that
                // must be H give maxBondCount 1 and minBondCount 2, so D1 and D2 pass.
                if (set.size() > 0) {
                    for (Integer value : set) {
                        int targetAtIdx = Math.abs(value.intValue()) - 1;
                        if (markushHydrogenFlags.get(targetAtIdx)) {
                            maxBondCount--;
                            if (!markushNonHydrogenFlags.get(targetAtIdx))
                                minBondCount--;
                        }
                    }
                }
                for (Sgroup sgroup: markushDiagram.findAllSgroupContaining(markushDiagram.getAtom(supergraph.getOrigAtomIndex(origAtomIndexes[tAt])))) {
                    if (sgroup instanceof MulticenterSgroup) {
                        MulticenterSgroup mcsg = (MulticenterSgroup)sgroup;
                        int index = markushDiagram.indexOf(mcsg.getCentralAtom().getLigand(0));
                        if (markushHydrogenFlags.get(index)) {
                            maxBondCount--;
                            if (!markushNonHydrogenFlags.get(index))
                                minBondCount--;
                        }
                    }
                }
                // Fails when the query count lies outside [maxBondCount, minBondCount].
                if (qBondCount < maxBondCount || qBondCount > minBondCount) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Collects the target atoms which come from hydrogen R-group members, are not in the hit
     * and are compatible with all atoms of the hit.
     * @param hit hit array
     * @return excluded atom indexes
     */
    int[] getExcludedIndexes(int[] hit) {
        // Only R-group molecules have members; for any other diagram nothing is excluded.
        if (!(this.markushDiagram instanceof RgMolecule)) {
            return EmptyArrays.INT;
        }
        RgMolecule rg = (RgMolecule)this.markushDiagram;
        // hs collects Markush indexes of the hydrogen atoms of members that are a lone hydrogen or
        // a hydrogen paired with an atom of atomic number 138.
        IntVector hs = new IntVector();
        for (int i = 0, n = rg.getRgroupCount(); i < n; i++) {
            for (int m = 0, mn = rg.getRgroupMemberCount(i); m < mn; m++) {
                if (isHydrogenOrDummyPair(rg.getRgroupMember(i, m))) {
                    Molecule mol = rg.getRgroupMember(i, m);
                    MolAtom a = mol.getAtom(0).getAtno() == 1 ? mol.getAtom(0) : mol.getAtom(1);
                    hs.add(this.markushDiagram.indexOf(a));
                }
            }
        }
        IntVector res = new IntVector();
        // A search graph atom is returned when it stands for one of those hydrogens, is not in the
        // hit and is compatible with every hit atom; isValidHitInner then demands only unmatched
        // atoms that are also compatible with these.
        for (int i = 0; i < searchGraph.getAtomCount(); i++) {
            if (origAtomIndexes[i] < 0) {
                continue;
            }
            final int tAt = origAtomIndexes[i];
            int uAt = supergraph.getOrigAtomIndex(tAt);
            if (hs.contains(uAt) && !Ints.contains(hit, i) && isCompatibleWithAll(tAt, hit)) {
                res.add(i);
            }
        }
        return res.toArray();
    }

    @Override
    protected boolean refine() throws SearchException {
        // The base refinement runs first; homology group clearing is tried only when it reports no
        // change, because || stops at the first true.
        return super.refine() || clearIncompleteHgMappings();
    }

    /**
     * Only with the completeHG option: a cluster member branching off qAt's walk without a mapped
     * target causes every cluster member whose walk passes that branch point to lose its candidate
     * mappings for all query atoms. Returns true when any mapping was cleared.
     */
    private boolean clearIncompleteHgMappings() {
        if (!searchOptions.getCompleteHG()) {
            return false;
        }
        // The cluster list is built once per target and reset by clearCaches.
        if (completeHgAtoms == null) {
            completeHgAtoms = collectCompleteHgAtoms();
        }
        if (completeHgAtoms.size() == 0) {
            return false;
        }
        boolean[] finished = ArrayTools.createArray(searchGraph.getAtomCount(), false);
        boolean changed = false;
        int stackItem = 0;
        for (int k = 0; k < completeHgAtoms.size(); k++) {
            int qAt = completeHgAtoms.get(k);
            if (finished[qAt]) {
                continue;
            }
            int parent = getUserDefParent(qAt);
            if (parent == -1 || !hasMappedTarget(qAt)) {
                continue;
            }
            int[] cluster = userDefGroupCluster(qAt, parent);
            int[] clearList = unionWalkOf(qAt);
            int last = -1;
            for (int i = 0; i < cluster.length; i++) {
                int[] subg = unionWalkOf(cluster[i]);
                // subg[length-2] is the walk entry just above the member atom; only members whose
                // entry lies on qAt's walk are examined.
                if (subg.length > 1 && Ints.contains(clearList, subg[subg.length - 2])) {
                    int subgLast = subg[subg.length - 2];
                    finished[cluster[i]] = true;
                    if (!hasMappedTarget(cluster[i])) {
                        last = subgLast;
                        LOGGER.finest("Non mappable: " + cluster[i]);
                        break;
                    }
                }
            }
            if (last != -1) {
                for (int i = 0; i < cluster.length; i++) {
                    // Every cluster atom whose walk passes through that entry loses all its query
                    // mappings and is marked finished, so later iterations skip it.
                    if (Ints.contains(unionWalkOf(cluster[i]), last)) {
                        for (int j = 0; j < queryData.searchGraph.getAtomCount(); j++) {
                            searchMap.clearMap(j, cluster[i]);
                        }
                        finished[cluster[i]] = true;
                        changed = true;
                        if (LOGGER.isLoggable(Level.FINEST)) {
                            LOGGER.finest("Clearing map for: " + cluster[i]);
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Groups search graph atoms that have a user defined parent and a mapped target into clusters
     * via userDefGroupCluster; clusters of one atom are dropped, and finished keeps each atom from
     * being recorded twice.
     */
    private IntVector collectCompleteHgAtoms() {
        IntVector completeHGAtoms = new IntVector();
        boolean[] finished = ArrayTools.createArray(searchGraph.getAtomCount(), false);
        for (int i = 0; i < searchGraph.getAtomCount(); i++) {
            if (finished[i]) {
                continue;
            }
            int parent = getUserDefParent(i);
            if (parent == -1 || !hasMappedTarget(i)) {
                continue;
            }
            int[] mappableQAtoms = userDefGroupCluster(i, parent);
            if (mappableQAtoms.length < 2) {
                continue;
            }
            for (int j : mappableQAtoms) {
                finished[j] = true;
                completeHGAtoms.add(j);
            }
        }
        return completeHGAtoms;
    }

    /**
     * Uses the supergraph index behind the search graph atom; -1 means no supergraph atom and
     * gives an empty walk.
     */
    private int[] unionWalkOf(int qAt) {
        final int tAt = origAtomIndexes[qAt];
        if (tAt == -1) {
            return EmptyArrays.INT;
        }
        return supergraph.getGraphUnionWalk(tAt);
    }

    /**
     * @param hit current hit
     * @return <code>false</code> if a compatible atom of a user defined homology group is missing from the hit
     */
    protected boolean isValidUserDefHgHit(int[] hit) {
        // Walks the hit values in order; for each with a user defined parent, every cluster member
        // compatible with all hit atoms under the same parent must be in the hit. The cluster is
        // then removed from the working copy and the current value reinserted at i, so the loop
        // skips the other members. Example: [3,5,8] with cluster {3,5} becomes [3,8].
        if (!searchOptions.getCompleteHG()) {
            return true;
        }
        IntVector mapping = new IntVector(hit);
        for (int i = 0; i < mapping.size(); i++) {
            int qAt = mapping.get(i);
            int parent;
            if ((parent = getUserDefParent(qAt)) == -1) 
                continue;
            int[] cluster = userDefGroupCluster(qAt, parent);
            IntVector userDefParentCompatibleMappings = new IntVector();
            int z = 0, end = mapping.size();
            for (; z < end; z++)
                if (getUserDefParent(mapping.get(z)) == parent)
                    userDefParentCompatibleMappings.add(mapping.get(z));
            int[] mappingCluster = userDefParentCompatibleMappings.toArray();
            for (int j = 0; j < cluster.length; j++) {
                int tAt = origAtomIndexes[cluster[j]];
                if (tAt >= 0 && isCompatibleWithAll(tAt, mappingCluster) && !userDefParentCompatibleMappings.contains(cluster[j]))
                    return false;
            }
            for (int j = 0; j < cluster.length; j++)
                while (mapping.removeElement(cluster[j])) 
                    ;
            mapping.add(i, qAt);
        }
        return true;
    }

    /**
     * Collects the atoms connected to the given atom which belong to the given user defined group
     * and are compatible with the given atom.
     * @param atomL start atom
     * @param group user defined parent group
     * @return the collected atoms, starting with the given one
     */
    private int[] userDefGroupCluster(int atomL, int group) {
        // Breadth-first over search graph neighbours from atomL; a neighbour joins when it shares
        // the user defined parent and is compatible with atomL itself, not with the atom it was
        // reached from. The start atom is always first in the result.
        IntVector cluster = new IntVector();
        cluster.add(atomL);
        int s = 0;
        while (cluster.size() > s) {
            int aAt = cluster.get(s++);
            int[] neighb = getNeighbours(aAt);
            for (int i = 0; i < neighb.length; i++) {
                int currAt = neighb[i];
                if (getUserDefParent(currAt) == group && areCompatibleAtoms(atomL, currAt) && !cluster.contains(currAt))
                    cluster.add(currAt);
            }
        }
        return cluster.toArray();
    }

    /**
     * -1 when the search graph atom has no supergraph atom; otherwise the supergraph's user
     * defined parent id.
     */
    protected int getUserDefParent(int qAt) {
        final int tAt = origAtomIndexes[qAt];
        if (tAt < 0) {
            return -1;
        }
        return supergraph.getUserDefParentID(tAt);
    }

    protected boolean isValidFullFragmentHit(int[] hit) {
        return true;
    }

    /**
     * @param hit current hit in the inner representation
     * @param branchIndex target atom index
     * @return the index of the query atom paired with the target atom
     * in the current hit, or -1 if branchIndex is not in the current hit
     */
    protected int getMatchingQuery(int[] hit, int branchIndex) {
        // The hit array is indexed by query atom, so the position of branchIndex is the query
        // atom; the first occurrence wins.
        return ArrayTools.indexOf(hit, branchIndex);
    }

    /**
     * @return true if a valence-queried atom of the hit has an ambiguous target valence
     */
    private boolean hasAmbiguousAromaticHit(int[] hit) {
        // Only query atoms with a non-negative valence query and a mapped target are examined; the
        // target's ambiguity is read from this searcher's valenceValues through
        // hasAmbiguousValence.
        for (int i = 0; i < queryData.valenceLength; i++) {
            if (queryData.valenceValues[i] >= 0 && hit[i] >= 0 && hasAmbiguousValence(hit[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether the hit has to be checked for ambiguous aromaticity
     */
    private boolean needsAmbiguousAromaticCheck() {
        // hasAmbigArom is set only by getTargetAromaticity, so this stays false until matching has
        // met an ambiguous aromatic target atom; with ALL_MATCH_AMBIG no further check is made.
        if (hasAmbigArom && searchOptions.getMarkushAromHandling() != MarkushAromaticityHandlingOption.ALL_MATCH_AMBIG) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean isAromaticityNeededInTarget() {
        // Only KEKULE_MATCH_AMBIG leaves the decision to the inherited rule; every other option
        // aromatizes the target.
        if (searchOptions.getMarkushAromHandling() == MarkushAromaticityHandlingOption.KEKULE_MATCH_AMBIG)
            return super.isAromaticityNeededInTarget();
        return true;
    }

    /**
     * The hit is copied because expandAromatized rewrites indexes in place to the expanded
     * molecule. A target valence of -2 is resolved by enumeration; an unmapped query atom whose
     * hit is an attachment index passes only with query valence 1.
     */
    private boolean checkValences(int[] hit) throws SearchException {
        int[] hClone = Arrays.copyOf(hit, hit.length);
        Molecule expaMol = expandAromatized(hClone);
        for (int i = 0; i < queryData.valenceLength; i++) {
            int qValence = queryData.valenceValues[i];
            if (qValence >= 0) {
                int hitAtom = hClone[i];
                if (hitAtom >= 0) {
                    int tValence = getValence(expaMol, hitAtom);
                    if (tValence == -2) {
                        assert expaMol instanceof Supergraph;
                        if (!checkVertexValence((Supergraph)expaMol, hitAtom, qValence)) {
                            return false;
                        }
                    } else if (qValence != tValence) {
                        return false;
                    }
                } else if (isAttachmentIndex(expaMol, hitAtom) && qValence != 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Collects the enumeration groups around the atom: the atom, ligands across bond-list bonds,
     * and for each multicenter S-group the central atom with its ligands bonded by bonds other
     * than type 9. The atom is tagged with a property so it can be found in each enumerated
     * molecule; the tag is removed before either return.
     */
    private boolean checkVertexValence(Supergraph sp, int index, int valence) throws SearchException {
        Molecule mol = sp.getMolecule();
        final int currentIndex = sp.getHomologyConvertedIndex(index);
        MolAtom atom = mol.getAtom(currentIndex);
        int n = atom.getBondCount();
        IntVector groupIds = new IntVector();
        groupIds.add(currentIndex);
        for (int i = 0; i < n; i++) {
            MolBond bond = atom.getBond(i);
            if (ExpansionUtil.isBondList(bond)) {
                int id = mol.indexOf(atom.getLigand(i));
                groupIds.add(id);
            }
        }
        MulticenterSgroup[] multicenterSgroups = ExpansionUtil.getMulticenterSgroups(mol, atom);
        for (MulticenterSgroup mcsg : multicenterSgroups) {
            MolAtom cAtom = mcsg.getCentralAtom();
            n = cAtom.getBondCount();
            for (int i = 0; i < n; i++) {
                if (cAtom.getBond(i).getType() != 9) {
                    int id = mol.indexOf(cAtom.getLigand(i));
                    groupIds.add(id);
                    groupIds.add(mol.indexOf(cAtom));
                }
            }
        }
        String markerValence = "__VALENCE";
        atom.putProperty(markerValence, valence);
        MolEnumerator enumerator = enumeratorFactory.createEnumerator(mol, groupIds.toArray());
        while (enumerator.hasMoreElements()) {
            Molecule testMol = enumerator.nextElement();
            // Only the first tagged atom of each enumerated molecule is tested; the break moves on
            // to the next molecule, and the first one with the queried valence returns true.
            for (int j = 0, m = testMol.getAtomCount(); j < m; j++) {
                MolAtom testAtom = testMol.getAtom(j);
                Integer objValence = (Integer)testAtom.getProperty(markerValence);
                if (objValence != null) {
                    assert objValence.intValue() == valence;
                    if (testAtom.getValence() == valence) {
                        atom.removeProperty(markerValence);
                        return true;
                    }
                    break;
                }
            }
        }
        atom.removeProperty(markerValence);
        return false;
    }

    /**
     * A Supergraph may report -2, which checkValences treats as ambiguous and resolves by
     * enumeration.
     */
    private static int getValence(Molecule expa, int index) {
        int hitValence;
        if (expa instanceof Supergraph) {
            hitValence = ((Supergraph)expa).getValence(index);
        } else {
            hitValence = expa.getAtom(index).getValence();
        }
        return hitValence;
    }

    private boolean isAttachmentIndex(Molecule expaMol, int hitAtom) {
        // && binds tighter than ||: true for -1 down to -(atomCount-1) or for Integer.MIN_VALUE;
        // zero and positive values are never attachment indexes.
        return hitAtom < 0 && hitAtom > -expaMol.getAtomCount() || hitAtom == Integer.MIN_VALUE;
    }

    /**
     * Re-runs the query as a substructure search against the hit's expansion with every mapped
     * pair fixed in advance; the hit survives only if that constrained search still matches. Hits
     * without ambiguous aromatic atoms or without any atom under a parent pass unchanged.
     */
    private boolean checkAmbiguousAromaticHit(int[] hit) throws SearchException {
        isHitArrayNeeded = true; //Hit-dependent matching should be performed.
        if (!hasAmbiguousAromaticAtom(hit) || !hasParentGroup(hit)) {
            return true;
        } else {
            if (LOGGER.isLoggable(Level.FINER)) {
                logAmbiguousHit(hit);
            }
            int[] hClone = Arrays.copyOf(hit, hit.length);
            Molecule tar = expandAromatized(hClone);
            Molecule query = getQuery();
            // A new options object is filled from this search's options, so the changes below
            // leave the running search's options untouched.
            final MolSearchOptions options = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
            searchOptions.clonecopy(options);
            // The inner search accepts ambiguous aromaticity, ignores stereo and gets the time
            // left of this search's limit, never below zero; Ints.checkedCast throws if the
            // elapsed time exceeds the int range.
            options.setMarkushAromHandling(MarkushAromaticityHandlingOption.ALL_MATCH_AMBIG);
            options.setStereoSearchType(SearchConstants.STEREO_IGNORE);
            options.setTimeoutLimitMilliseconds(Math.max(0, searchOptions.getTimeoutLimitMilliseconds() - Ints.checkedCast(System.currentTimeMillis() - startTime)));
            BaseMolSearch ambAromCheckSearch =  new BaseMolSearch(new Aromatizer(AromatizationMethod.GENERAL), options);
            ambAromCheckSearch.setQuery(query);
            ambAromCheckSearch.setTarget(tar);
            if (LOGGER.isLoggable(Level.FINER)) {
                logCheckByEnumeration("Ambig arom checking by enumeration:", query, tar);
            }
            // hClone now holds indexes of the expanded molecule, so the fixed pairs line up with
            // tar; unmapped query atoms stay free.
            for (int i = 0; i < hClone.length; i++) {
                if (hClone[i] >= 0) {
                    ambAromCheckSearch.addMatch(i, hClone[i]);
                }
            }
            if (searchOptions.verbose) {
                System.err.println("Checking ambiguous aromatic solution.");
            }
            final boolean result = ambAromCheckSearch.isMatching();
            if (LOGGER.isLoggable(Level.FINER)) {
                LOGGER.finer("Ambig arom checking result: " + result);
            }
            return result;
        }
    }

    /**
     * Logs the inner hit with the homology converted union indexes, colors the matched atoms on
     * markushDiagram, and at the finest level exports the diagram.
     */
    private void logAmbiguousHit(int[] hit) {
        int[] indices =  new int[hit.length];
        for (int i = 0; i < hit.length; i++) {
            indices[i] = atomForIndex(hit[i]);
        }
        LOGGER.finer("Ambig arom checking, Hits: " + Arrays.toString(hit) + 
                "\n\tHits, union indexes: " + Arrays.toString(indices));
        final HitColoringAndAlignmentOptions opt = new HitColoringAndAlignmentOptions();
        opt.setColoringEnabled(true);
        HitDisplayUtil.color(queryData.molecule, markushDiagram, indices, opt);
        if (LOGGER.isLoggable(Level.FINEST)) {
            try {
                LOGGER.finest("Colored markush: \n" + MolExporter.exportToFormat(markushDiagram, "mrv"));
            } catch (IOException ex) {
                LOGGER.warning("Could not write colored Markush in MRV format.");
                LOGGER.throwing("MarkushSGSearch", "checkAmbigAromaticityByEnumeration", ex);
            }
        }
    }

    private void logCheckByEnumeration(String message , Molecule query, Molecule tar) {
        try {
            LOGGER.finer(message + " Query: " + MolExporter.exportToFormat(query, "smarts"));
        } catch (IOException ex) {
            LOGGER.warning(message + " Could not write query in SMARTS format");
            LOGGER.throwing("MarkushSGSearch", "checkAmbigAromaticityByEnumeration", ex);
        }
        try {
            LOGGER.finest(message + " Target:\n" + MolExporter.exportToFormat(tar, "mrv"));
        } catch (IOException ex) {
            LOGGER.warning(message + " Could not write target in MRV format");
            LOGGER.throwing("MarkushSGSearch", "logCheckByEnumeration", ex);
        }
    }

    /**
     * @param hit current hit of the query array atom indices (not rearranged)
     * @return <code>true</code> if the current hit contains an ambiguous aromatic atom
     */
    private boolean hasAmbiguousAromaticAtom(int[] hit) {
        // Hit values are passed to the supergraph as they are; negative values are skipped.
        for (int hitAtom: hit) {
            if (hitAtom >= 0 && supergraph.isAmbiguousAromaticAtom(hitAtom)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rewrites hit in place: when the expansion still has Markush features it is aromatized with
     * MarkushAromata and wrapped in a new Supergraph, and every non-negative hit index is
     * translated to it; otherwise the expansion is aromatized directly and indexes stay. Both
     * callers pass a copy.
     */
    private Molecule expandAromatized(int[] hit) throws SearchException {
        Molecule expa = createHitExpansion(supergraph, hit);
        if (Supergraph.isMarkushMolecule(expa)) {
            new MarkushAromata().aromatize(expa);
            Molecule mtmp = null;
            try {
                mtmp = new Supergraph(expa);
            } catch (SupergraphException se) {
                throw new SearchException(se.toString(), se);
            }
            for (int i = 0; i < hit.length; i++) {
                if (hit[i] >= 0) {
                    hit[i] = ((Supergraph)mtmp).getAtomIndex(hit[i]);
                }
            }
            expa = mtmp;
        } else {
            expa.aromatize();
        }
        return expa;
    }

    /**
     * Expands the supergraph along the given hit.
     * @param hit current search hit
     * @return the expanded molecule
     */
    private static Molecule createHitExpansion(Supergraph spgrph, int[] hit) throws SearchException {
        // Expansion failures surface as SearchException; the expanded molecule is exported only
        // when the finest log level is on.
        Molecule expMol = null;
        try {
            expMol = spgrph.expand(null, hit, true, false);
            if (LOGGER.isLoggable(Level.FINEST)) {
                try {
                    LOGGER.finest("Expanded Markush: " + MolExporter.exportToFormat(expMol, "mrv"));
                } catch (IOException ex) {
                    LOGGER.warning("Could not write expanded Markush in MRV format.");
                    LOGGER.throwing("MarkushSGSearch", "createEnumeratedTarget", ex);
                }                
            }
        } catch (SupergraphException ex) {
            throw new SearchException(ex);
        }
        return expMol;
    }

    /**
     * @param hit the current hit in query array indexes (not rearranged)
     * @return <code>true</code> if the current hit contains at least an atom which has a parent
     */
    private boolean hasParentGroup(int[] hit) {
        // True as soon as one mapped atom has a parent in the supergraph; negative hit values are
        // skipped.
        for (int i = 0; i < hit.length; i++) {
            int tAt = hit[i];
            if (tAt >= 0) {
                int parent = supergraph.getParentID(tAt);
                if (parent != -1) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * tAt is a supergraph index while hit holds search graph indexes, translated through
     * origAtomIndexes; hit atoms without a supergraph atom are ignored, and an empty hit yields
     * true.
     */
    boolean isCompatibleWithAll(int tAt, int[] hit) {
        for (int i = 0; i < hit.length; i++) {
            int origInd = origAtomIndexes[hit[i]];
            if (origInd >= 0 && !supergraph.isCompatible(tAt, origInd)) {
                return false;
            }
        }
        return true;
    }
    
    
    /**
     * Compares the bond count of the query atom with the explicit bond slots of the target atom.
     * @param qAt query atom index
     * @param tAt target atom index
     * @return <code>true</code> if the candidate atom matches the query
     */
    @Override
    protected boolean compareNeighbourCounts(int qAt, int tAt) {
        // queryBondCounts is indexed by query molecule atom. In substructure mode the query may
        // use up to explicit slots plus multicenter ligands; FULL, FULL_FRAGMENT and DUPLICATE
        // also need at least slots minus ambiguous neighbours. Example: 3 slots, 1 ambiguous and 1
        // multicenter ligand allow 2 to 4 in full mode and up to 4 otherwise.
        if (markushDisabled) {
            return super.compareNeighbourCounts(qAt, tAt);
        }
        final int qAtMarkushIdx = queryData.origAtomIndexes[qAt];
        if (qAtMarkushIdx == -1) {
            return true;
        }
        final int queryBondCount2 = queryBondCounts[qAtMarkushIdx];
        if (origAtomIndexes[tAt] < 0) {
            return true;
        }
        int tAtMarkushIdx = supergraph.getOrigAtomIndex(origAtomIndexes[tAt]);
        int tempExp = this.explicitBondSlots[tAt];
        int tempAmb = this.ambiguousBondCounts[tAt];
        int tempMulti = multicenterLigandCounts[tAtMarkushIdx];
        if (searchOptions.getSearchType() != SearchConstants.FULL && searchOptions.getSearchType() != SearchConstants.FULL_FRAGMENT
                && searchOptions.getSearchType() != SearchConstants.DUPLICATE) {
            if (queryBondCount2 > tempExp + tempMulti) {
                return false;
            }
        } else {
            if (queryBondCount2 < tempExp - tempAmb || queryBondCount2 > tempExp + tempMulti) {
                return false;
            }
        }
        return true;
    }

    /**
     * Behaves like the nested matcher if Markush search is switched off. Otherwise, a pseudo target atom
     * matched against a non-pseudo query atom is compared by its special pseudo type.
     * @see StructureSearch#compareAtomTypes(int, int)
     */
    @Override
    protected boolean compareAtomTypes(int qAt, int tAt) {
        // Applies when exact query atom matching is off and a pseudo target atom meets a real
        // query atom: an exact special alias defers to the inherited comparison, any other alias
        // is matched through its special pseudo index against the query atomic number. toUpperCase
        // makes the alias lookup case-insensitive.
        final int tOrigAtNo = origAtomIndexes[tAt];
        final int qOrigAtNo = queryData.origAtomIndexes[qAt];
        if (!optIsExactQueryAtomMatching && isPseudoAtom(tOrigAtNo) && !queryData.isPseudoAtom(qOrigAtNo)) {
            final String supergraphAtomAlias = atoms[tOrigAtNo].getAliasstr().toUpperCase();
            if (isExactSpecialAtom(supergraphAtomAlias)) {
                return super.compareAtomTypes(qAt, tAt);
            }
            return areCompatiblePseudoAndSpecific(getSpecialPseudoIndex(supergraphAtomAlias), queryData.searchGraph.getAtno(qAt));
        }
        return super.compareAtomTypes(qAt, tAt);
    }

    @Override
    protected boolean statCheck() {
        // When the union graph contains Markush query atoms the statistics check is skipped and
        // every target passes; otherwise the statistics of the query and of the supergraph
        // molecule are compared.
        if (unionGraph != null && SearchUtil.hasMarkushQueryAtom(unionGraph)) {
            return true;
        }
        AtomBondStat tar = new AtomBondStat(molecule);
        return AtomBondStat.compare(new AtomBondStat(queryData.molecule), tar, searchOptions, 3);
    }

    /**
     * @param qAt query atom index
     * @param tAt candidate atom index
     * @return whether the atoms are matching pseudo atoms
     */
    @Override
    protected boolean isPseudoMatching(final int qAt, final int tAt) {
        // Pseudo atoms naming the same homology match before the inherited rules are consulted.
        if (isSameHomology(qAt, tAt))
            return true;
        return super.isPseudoMatching(qAt, tAt);
    }

    /**
     * @param qAt query atom index
     * @param tAt candidate atom index
     * @return whether the candidate atom and the query atom are pseudo atoms of the same homology, otherwise checks the atoms in the super class
     */
    @Override
    protected boolean isSpecialPseudoMatching(int qAt, int tAt) {
        if (isSameHomology(qAt, tAt))
            return true;
        return super.isSpecialPseudoMatching(qAt, tAt);
    }

    /**
     * @param qAt query atom index
     * @param tAt target atom index
     * @return true if both atoms are pseudo atoms with the same standard homology name
     */
    private boolean isSameHomology(int qAt, int tAt) {
        // Both atoms must be pseudo atoms with an original atom; their aliases are compared after
        // both go through getStandardHomologyName.
        if (queryData.searchGraph.getAtno(qAt) == MolAtom.PSEUDO && searchGraph.getAtno(tAt) == MolAtom.PSEUDO) {
            int qIdx = queryData.origAtomIndexes[qAt];
            int tIdx = origAtomIndexes[tAt];
            if (qIdx != -1 && tIdx != -1) {
                if (HomologyConstants.getStandardHomologyName(queryData.atoms[qIdx].getAliasstr()).equals(
                                HomologyConstants.getStandardHomologyName(atoms[tIdx].getAliasstr()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hydrogen-only means a single hydrogen atom, or two atoms where one is hydrogen and the other
     * has atomic number 138, in either order.
     */
    private boolean isHydrogenOrDummyPair(Molecule m) {
        if (m.getAtomCount() == 1 && m.getAtom(0).getAtno() == 1) {
            return true;
        }
        if (m.getAtomCount() == 2 && m.getAtom(0).getAtno() == 1 && m.getAtom(1).getAtno() == 138) {
            return true;
        }
        if (m.getAtomCount() == 2 && m.getAtom(1).getAtno() == 1 && m.getAtom(0).getAtno() == 138) {
            return true;
        }
        return false;
    }

    /**
     * If Markush search is switched on, the substituent count is not calculated here. Otherwise, 
     * behaves like the nested matcher.
     * @return the substituent count
     */
    @Override
    int substituentCount(int startAt, MolAtom qa) throws SearchException {
        // -1 tells isSubstCountOK to use the Markush interval instead of a computed count.
        if (markushDisabled) {
            return super.substituentCount(startAt, qa);
        }
        return -1;
    }

    /**
     * @param qAt query atom index
     * @param tAt target atom index
     * @param scnt substituent count
     * @return <code>true</code> if the target atom substituent count matches the query
     */
    @Override
    protected boolean isSubstCountOK(int qAt, int tAt, int scnt) {
        // The inherited rule applies when Markush checks are off, a real count was computed, or
        // the target atom carries its own substitution count query.
        if (markushDisabled || scnt > -1 || substCountLength > 0 && substCount[tAt] != -1) {
            return super.isSubstCountOK(qAt, tAt, scnt);
        }
        // Without exact matching, a query atom lacking an s value accepts any target.
        if (!optIsExactQueryAtomMatching && (queryData.substCountLength <= 0 || queryData.substCount[qAt] == -1)) {
            return true;
        }
        if (HomologyConstants.isHomology(supergraph.getAtom(origAtomIndexes[tAt]).getAliasstr())) {
            // no matter what is the target atom
            return true;
        }
        int targetSubstCount = -1;
        // Exact matching compares the query count with the explicit bond slots, -1 when the target
        // has no substitution data; a query without an s value always passes.
        if (optIsExactQueryAtomMatching) {
            int querySubstCount = -1;
            if (queryData.substCountLength > 0)
                querySubstCount = queryData.substCount[qAt];
            if (substCountLength > 0 && tAt != -1)
                targetSubstCount = explicitBondSlots[tAt];
            if (querySubstCount != -1 && querySubstCount != targetSubstCount)
                return false;
            return true;
        }
        if (queryData.substCountLength > 0 && queryData.substCount[qAt] != -1) {
            if (HomologyConstants.isHomology(supergraph.getAtom(origAtomIndexes[tAt]).getAliasstr())) {
                return true;
            }
            // The target interval is [slots minus ambiguous neighbours, slots plus multicenter
            // ligands], with the multicenter count read at the homology converted union index.
            int currTargetDeg = tAt != -1 ? explicitBondSlots[tAt] : targetSubstCount;
            int unionIdx = atomForIndex(tAt);
            if (queryData.substCount[qAt] >= 1000000) {
                // range query: upper bound * 1000 + range width
                int range = queryData.substCount[qAt] - 1000000;
                // Example: 1004002 gives range 4002, upper 4 and width 2, a query interval of
                // [2,4]; a target with 3 slots, 1 ambiguous neighbour and no multicenter ligand
                // has [2,3], and max(2,2) <= min(4,3) passes.
                int upper = range / 1000;
                return Math.max(upper - range % 1000, currTargetDeg - ambiguousBondCounts[tAt]) <= Math.min(upper, currTargetDeg + multicenterLigandCounts[unionIdx]);
            }
            int querySubstCount = queryData.substCount[qAt];
            // A query value of 6 accepts any target with six or more slots.
            if (querySubstCount == 6) {
                return currTargetDeg >= 6;
            }
            // Otherwise the query value must lie inside the target interval.
            return currTargetDeg - ambiguousBondCounts[tAt] <= querySubstCount && querySubstCount <= currTargetDeg + multicenterLigandCounts[unionIdx];
        }
        return true;
    }

    /**
     * Checks the explicit connection count (D property) of the target atom, considering the
     * neighbours which can be hydrogen.
     * @see StructureSearch#isExplConnectionOK(int, int)
     */
    @Override
    protected boolean isExplConnectionOK(int qAt, int tAt) {
        // The D interval is computed once per target atom: the union graph bond count after a
        // valence check under the supergraph atomic number, lowered at the bottom for every
        // neighbour or multicenter ligand that may be hydrogen, and at the top only for those that
        // must be.
        if (markushDisabled) {
            return super.isExplConnectionOK(qAt, tAt);
        }
        if (queryData.explicitConnectionCounts == null || queryData.explicitConnectionCounts[qAt] == -1) {
            return true;
        }
        if (HomologyConstants.isHomology(supergraph.getAtom(origAtomIndexes[tAt]).getAliasstr())) {
            return true;
        }
        // Lazy allocation; -1 marks atoms not computed yet.
        if (minBondCounts == null) {
            minBondCounts = new int[searchGraph.getAtomCount()];
            Arrays.fill(minBondCounts, -1);
            maxBondCounts = new int[searchGraph.getAtomCount()];
            Arrays.fill(maxBondCounts, -1);
        }
        if (minBondCounts[tAt] == -1) {
            int idx = supergraph.getOrigAtomIndex(origAtomIndexes[tAt]);
            MolAtom a = unionGraph.getAtom(idx);
            int atno = a.getAtno();
            // The atomic number on the shared union graph atom is swapped only for the valence
            // check and bond count, then restored.
            a.setAtno(supergraph.getAtom(origAtomIndexes[tAt]).getAtno());
            a.valenceCheck();
            minBondCounts[tAt] = maxBondCounts[tAt] = a.getBondCount();
            a.setAtno(atno);
            int[] arr = atomNeighbourSets[tAt].toArray();
            for (int element: arr) {
                int targetAtIdx = Math.abs(element) - 1;
                if (markushHydrogenFlags.get(targetAtIdx)) {
                    minBondCounts[tAt]--;
                    if (!markushNonHydrogenFlags.get(targetAtIdx))
                        maxBondCounts[tAt]--;
                }
            }
            for (Sgroup sgroup: markushDiagram.findAllSgroupContaining(markushDiagram.getAtom(idx))) {
                if (sgroup instanceof MulticenterSgroup) {
                    MulticenterSgroup mcsg = (MulticenterSgroup)sgroup;
                    // The multicenter ligand's Markush index goes through idxAtomInMatomArray
                    // before the hydrogen flags are read.
                    int index = idxAtomInMatomArray[markushDiagram.indexOf(mcsg.getCentralAtom().getLigand(0))];
                    if (markushHydrogenFlags.get(index)) {
                        minBondCounts[tAt]--;
                        if (!markushNonHydrogenFlags.get(index))
                            maxBondCounts[tAt]--;
                    }   
                }
            }
        }
        // Example: 3 bonds and one neighbour that may be H or not give [2,3].
        return minBondCounts[tAt] <= queryData.explicitConnectionCounts[qAt] && queryData.explicitConnectionCounts[qAt] <= maxBondCounts[tAt];
    }

    /**
     * Check whether the atoms in the hit match the X (connection count) property value.
     */
    @Override
    protected boolean isConnectionOK(int qAt, int tAt) {
        // X interval per target atom: implicit H plus bond count of the single-bond copy, minus
        // extra bond orders of the union graph bonds and of each multicenter bond, the larger
        // amount off the lower bound. Example: carbon with two neighbours starts at 4; a double
        // bond gives [3,3], a type 0 bond gives [2,4].
        if (markushDisabled) {
            return super.isConnectionOK(qAt, tAt);
        }
        if (queryData.connectionCounts == null || queryData.connectionCounts[qAt] == -1) {
            return true;
        }
        if (HomologyConstants.isHomology(supergraph.getAtom(origAtomIndexes[tAt]).getAliasstr())) {
            return true;
        }
        if (minConnections == null) {
            minConnections = new int[searchGraph.getAtomCount()];
            Arrays.fill(minConnections, -1);
            maxConnections = new int[searchGraph.getAtomCount()];
            Arrays.fill(maxConnections, -1);
        }
        if (singleBondGraph == null) {
            singleBondGraph = createSingleBondGraph();
        }
        if (minConnections[tAt] == -1) {
            final int idx = supergraph.getOrigAtomIndex(origAtomIndexes[tAt]);
            MolAtom a = singleBondGraph.getAtom(idx);
            // Homology atoms accept any count, and their cache entry stays -1.
            if (HomologyConstants.isHomology(a.getAliasstr())) {
                return true;
            }
            a.setAtno(supergraph.getAtom(origAtomIndexes[tAt]).getAtno());
            a.valenceCheck();
            minConnections[tAt] = a.getImplicitHcount() + a.getBondCount();
            maxConnections[tAt] = minConnections[tAt];
            MolAtom b = unionGraph.getAtom(idx);
            int[] countIntervalOfExplicitBond;
            int n = b.getBondCount();
            for (int i = 0; i < n; i++) {
                countIntervalOfExplicitBond = getBondHydrogenRange(b.getBond(i).getType());
                minConnections[tAt] -= countIntervalOfExplicitBond[1];
                maxConnections[tAt] -= countIntervalOfExplicitBond[0];
            }
            for (Sgroup sgroup: markushDiagram.findAllSgroupContaining(markushDiagram.getAtom(idx))) {
                if (sgroup instanceof MulticenterSgroup) {
                    MulticenterSgroup mcsg = (MulticenterSgroup)sgroup;
                    countIntervalOfExplicitBond = getBondHydrogenRange(mcsg.getCentralAtom().getBond(0).getType());
                    minConnections[tAt] -= countIntervalOfExplicitBond[1];
                    maxConnections[tAt] -= countIntervalOfExplicitBond[0];
                }
            }
        }
        if ( minConnections[tAt] <= queryData.connectionCounts[qAt] && queryData.connectionCounts[qAt] <= maxConnections[tAt]) {
            return true;
        }
        return false;
    }

    /**
     * Checks the hydrogen count (H property) of the target atom, considering multicenter attachments
     * and the neighbours which can be hydrogen.
     */
    @Override
    protected boolean isHydrogenOK(int qAt, int tAt) {
        // H interval per target atom: implicit H of the single-bond copy minus extra bond orders
        // of the union graph bonds, plus one at the top for each neighbour that may be hydrogen
        // and at the bottom when it must be. A multicenter attachment removes its bond range plus
        // one for the attachment itself.
        if (markushDisabled) {
            return super.isHydrogenOK(qAt, tAt);
        }
        if (queryData.hydrogenCountQueries[qAt] == -1) {
            return true; // There is nothing to compare
        }
        if (HomologyConstants.isHomology(supergraph.getAtom(origAtomIndexes[tAt]).getAliasstr())) {
            return true;
        }
        if (minHydrogens == null) {
            minHydrogens = ArrayTools.createArray(searchGraph.getAtomCount(), -1);
            maxHydrogens = ArrayTools.createArray(searchGraph.getAtomCount(), -1);
        }
        if (singleBondGraph == null) {
            singleBondGraph = createSingleBondGraph();
        }
        if (minHydrogens[tAt] == -1) {
            final int idx = supergraph.getOrigAtomIndex(origAtomIndexes[tAt]);
            MolAtom b = singleBondGraph.getAtom(idx);
            b.setAtno(supergraph.getAtom(origAtomIndexes[tAt]).getAtno());
            b.valenceCheck();
            // Example: carbon with three neighbours has 1 implicit H in the copy; a double bond
            // among the union graph bonds removes 1, giving [0,0], and a neighbour that may also
            // be hydrogen makes it [0,1].
            minHydrogens[tAt] = maxHydrogens[tAt] = b.getImplicitHcount();
            MolAtom a = unionGraph.getAtom(idx);
            int[] countIntervalOfExplicitBond;
            int n = a.getBondCount();
            for (int i = 0; i < n; i++) {
                countIntervalOfExplicitBond = getBondHydrogenRange(a.getBond(i).getType());
                minHydrogens[tAt] -= countIntervalOfExplicitBond[1];
                maxHydrogens[tAt] -= countIntervalOfExplicitBond[0];
            }
            int[] arr = atomNeighbourSets[tAt].toArray();
            for (int element: arr) {
                int targetAtIdx = Math.abs(element) - 1;
                if (markushHydrogenFlags.get(targetAtIdx)) {
                    maxHydrogens[tAt]++;
                    if (!markushNonHydrogenFlags.get(targetAtIdx))
                        minHydrogens[tAt]++;
                }
            }

            for (Sgroup sgroup: markushDiagram.findAllSgroupContaining(markushDiagram.getAtom(idx))) {
                if (sgroup instanceof MulticenterSgroup) {
                    MulticenterSgroup mcsg = (MulticenterSgroup)sgroup;
                    countIntervalOfExplicitBond = getBondHydrogenRange(mcsg.getCentralAtom().getBond(0).getType());
                    minHydrogens[tAt] -= (countIntervalOfExplicitBond[1] + 1);
                    maxHydrogens[tAt] -= (countIntervalOfExplicitBond[0] + 1);
                    int index = idxAtomInMatomArray[markushDiagram.indexOf(mcsg.getCentralAtom().getLigand(0))];
                    if (markushHydrogenFlags.get(index)) {
                        maxHydrogens[tAt]++;
                        if (!markushNonHydrogenFlags.get(index))
                            minHydrogens[tAt]++;
                    }
                }
            }
        }
        // Relation 61 needs the query count inside [min, max]; relation 62 needs it not above max;
        // any other relation fails here.
        if ((queryData.hydrogenCountRelations[qAt] == 61 
                && queryData.hydrogenCountQueries[qAt] >= minHydrogens[tAt] 
                && queryData.hydrogenCountQueries[qAt] <= maxHydrogens[tAt]) || (queryData.hydrogenCountRelations[qAt] == 62 && queryData.hydrogenCountQueries[qAt] <= maxHydrogens[tAt])) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected boolean isRingBondCountOk(int qAt, int tAt) {
        if (markushDisabled) {
            return super.isRingBondCountOk(qAt, tAt);
        }
        if (queryData.ringBondQueries[qAt] == -1) {
            return true;
        }
        if (HomologyConstants.isHomology(supergraph.getAtom(origAtomIndexes[tAt]).getAliasstr())) {
            return true;
        }
        if (ringBondCounts == null) {
            ringBondCounts = ArrayTools.createArray(searchGraph.getAtomCount(), -1);
            ringBondClassifier = new RgMolBondClassifier();
            ringBondClassifier.classify(markushDiagram);
        }
        if (ringBondCounts[tAt] == -1) {
            ringBondCounts[tAt] = 0;
            int idx = supergraph.getOrigAtomIndex(origAtomIndexes[tAt]);
            for (int element: atomNeighbourSets[tAt].toArray()) {
                int targetAtIdx = Math.abs(element) - 1;
                if (ringBondClassifier.getRingmembershipOfBond(idx, targetAtIdx, graphUnionWalks[tAt]) == TernaryBoolean.TRUE) {
                    ringBondCounts[tAt]++;
                }
            }
        }
        int ringBondQueryValue = queryData.ringBondQueries[qAt];
        int ringBondCount = ringBondCounts[tAt];
        // Values of 1000 and above ask for an exact count, so 1002 needs exactly 2. Smaller values
        // are capped at 4, and 4 matches four or more ring bonds, so 5 behaves like 4.
        if (ringBondQueryValue >= 1000) {
            ringBondQueryValue -= 1000;
            return ringBondQueryValue == ringBondCount;
        } else {
            if (ringBondQueryValue > 4)
                ringBondQueryValue = 4;
            return ringBondQueryValue == 4 && ringBondCount >= 4 || ringBondQueryValue == ringBondCount;
        }
    }

    @Override
    protected boolean isRingCountOk(int qAt, int tAt) {
        if (markushDisabled) {
            return super.isRingCountOk(qAt, tAt);
        }
        if (queryData.ringCountQueries[qAt] == -1) {
            return true;
        }
        if (HomologyConstants.isHomology(supergraph.getAtom(origAtomIndexes[tAt]).getAliasstr())) {
            return true;
        }
        if (ringCountValues == null) {
            ringCountValues = ArrayTools.createArray(searchGraph.getAtomCount(), -1);
            ringMemberCounts = ArrayTools.createArray(unionGraph.getAtomCount(), 0);
            if (ringSets == null) {
                ringSets = getRingSets(unionGraph);
            }
            for (int i = 0; i < ringSets.length; i++) {
                for (int j = 0; j < ringSets[i].length; j++) {
                    ringMemberCounts[ringSets[i][j]]++;
                }
            }
            shortestPaths = new HashMap<MoleculeGraph, ShortestPath>();
        }
        if (ringCountValues[tAt] == -1) {
            ringCountValues[tAt] = 0;
            int[] subgraphHit = graphUnionWalks[tAt];
            MolAtom a2 = null;
            MolAtom a1 = null;
            MoleculeGraph subg = null;
            boolean allLigandsFound = true;
            // Walks outward from walk[length-2]; an entry that is not an R atom ends the walk, and
            // the next level is reached only while the R atom lies on a shortest path between two
            // atoms of atomic number 138 in its own graph.
            for (int i = subgraphHit.length - 2; i >= 0 && allLigandsFound; i--) {
                allLigandsFound = false;
                a1 = markushDiagram.getAtom(subgraphHit[i]);
                if (a1.getAtno() == MolAtom.RGROUP) {
                    subg = a1.getParent();
                    ShortestPath shortestPath; 
                    if (shortestPaths.containsKey(subg)) {
                        shortestPath = shortestPaths.get(subg);
                    } else {
                        shortestPath = new ShortestPath(subg);
                        shortestPaths.put(subg, shortestPath);
                    } 
                    MolAtom[] atarr1 = subg.getAtomArray();
                    for (int j = 0; j < atarr1.length; j++) {
                        if (atarr1[j].getAtno() == 138) {
                            for (int m = j + 1; m < atarr1.length; m++) {
                                if (atarr1[m].getAtno() == 138) {
                                    // find the shortest path between j and m atoms
                                    int[] hitPath = shortestPath.getPath(j, m).or(EmptyArrays.INT);
                                    for (int o = 0; o < hitPath.length; o++) {
                                        if (subg.getAtom(hitPath[o]) == a1) {
                                            allLigandsFound = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    a2 = markushDiagram.getAtom(subgraphHit[i + 1]);
                    MoleculeGraph subg2 = a2.getParent();
                    MolAtom[] atarr2 = subg2.getAtomArray();
                    ShortestPath shortestPath2; 
                    if (shortestPaths.containsKey(subg2)) {
                        shortestPath2 = shortestPaths.get(subg2);
                    } else {
                        shortestPath2 = new ShortestPath(subg2);
                        shortestPaths.put(subg2, shortestPath2);
                    }
                    // For each union ring through the R atom and each pair of its ligands in that
                    // ring, the member's atoms of atomic number 138 with the same attachment
                    // orders are found; when the member's next walk atom lies on the shortest path
                    // between them, the ring runs through it and is counted.
                    for (int j = 0; j < ringSets.length; j++) {
                        if (Ints.contains(ringSets[j], subgraphHit[i])) {
                            MolAtom[] ligands = a1.getLigands();
                            for(int k=0;k<ligands.length;k++){
                                for(int l=k+1;l<ligands.length;l++){
                                    if(Ints.contains(ringSets[j],markushDiagram.indexOf(ligands[k])) &&
                                       Ints.contains(ringSets[j],markushDiagram.indexOf(ligands[l]))){
                                        // the ligands border the ring; find the attachment points of the member with the same orders
                                        int ligandorderK = a1.getLigandOrder(ligands[k]);
                                        int ligandorderL = a1.getLigandOrder(ligands[l]);
                                        int ind1 = 0;
                                        int ind2 = 0;
                                        for(MolAtom atom:atarr2){
                                            if(atom.getAtno() == 138){
                                                if(atom.getRgroupAttachmentPointOrder() == ligandorderK){
                                                    ind1 = subg2.indexOf(atom);
                                                }
                                                if(atom.getRgroupAttachmentPointOrder() == ligandorderL){
                                                    ind2 = subg2.indexOf(atom);
                                                }
                                            }
                                        }
                                        // find the shortest path between the attachment points
                                        int[] hitPath = shortestPath2.getPath(ind1, ind2).or(EmptyArrays.INT);
                                        for (int o = 0; o < hitPath.length; o++) {
                                            if (subg2.getAtom(hitPath[o]) == a2) {
                                                ringCountValues[tAt]++;
                                            }
                                        }    
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Own rings are read at the supergraph atom's original index.
        return queryData.ringCountQueries[qAt] == ringCountValues[tAt] + ringMemberCounts[supergraph.getOrigAtomIndex(origAtomIndexes[tAt])];
    }

    @Override
    protected boolean isSmallestRingSizeOk(int qAt, int tAt) {
        if (markushDisabled) {
            return super.isSmallestRingSizeOk(qAt, tAt);
        }
        if (queryData.ringSizeQueries[qAt] == -1) {
            return true;
        }
        if (HomologyConstants.isHomology(supergraph.getAtom(origAtomIndexes[tAt]).getAliasstr())) {
            return true;
        }
        if (smallestRingSizes == null) {
            smallestRingSizes = ArrayTools.createArray(searchGraph.getAtomCount(), -1);
            if (ringSets == null) {
                ringSets = getRingSets(unionGraph);
            }
            ringSizeMinima = ArrayTools.createArray(unionGraph.getAtomCount(), 0);
            for (int j = 0; j < ringSets.length; j++) {
                for (int m = 0; m < ringSets[j].length; m++) {
                    // ringSizeMinima keeps, per union atom, the size of the smallest ring in
                    // ringSets containing it, 0 meaning no ring.
                    if (ringSizeMinima[ringSets[j][m]] == 0 || ringSizeMinima[ringSets[j][m]] > ringSets[j].length) {
                        ringSizeMinima[ringSets[j][m]] = ringSets[j].length;
                    }
                }
            }
            shortestPaths = new HashMap<MoleculeGraph, ShortestPath>();
        }
        if (smallestRingSizes[tAt] == -1) {
            int[] subgraphHit = graphUnionWalks[tAt];
            smallestRingSizes[tAt] = ringSizeMinima[subgraphHit[subgraphHit.length - 1]];
            MolAtom a2 = null;
            MolAtom a1 = null;
            MoleculeGraph subg = null;
            boolean allLigandsFound = true;
            // pathSizes carries interior path lengths from one walk level to the next, each level
            // adding count - 2 to the previous value.
            int[][] pathSizes = new int[10][10];
            for (int i = subgraphHit.length - 2; i >= 0 && allLigandsFound; i--) {
                int[][] previousPathSizes = pathSizes;
                pathSizes = new int[10][10];
                allLigandsFound = false;
                a1 = markushDiagram.getAtom(subgraphHit[i]);
                if (a1.getAtno() == MolAtom.RGROUP) {
                    subg = a1.getParent();
                    ShortestPath shortestPath; 
                    if (shortestPaths.containsKey(subg)) {
                        shortestPath = shortestPaths.get(subg);
                    } else {
                        shortestPath = new ShortestPath(subg);
                        shortestPaths.put(subg, shortestPath);
                    } 
                    MolAtom[] atarr = subg.getAtomArray();
                    for (int j = 0; j < atarr.length; j++) {
                        if (atarr[j].getAtno() == 138) {
                            for (int m = j + 1; m < atarr.length; m++) {
                                if (atarr[m].getAtno() == 138) {
                                    // find the shortest path between j and m atoms
                                    int[] hitPath = shortestPath.getPath(j, m).or(EmptyArrays.INT);
                                    int count = hitPath.length;
                                    for (int o = 0; o < count; o++) {
                                        if (subg.getAtom(hitPath[o]) == a1) {
                                            pathSizes[j][m] = previousPathSizes[j][m] + count - 2;
                                            pathSizes[m][j] = previousPathSizes[m][j] + count - 2;
                                            allLigandsFound = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    a2 = markushDiagram.getAtom(subgraphHit[i + 1]);
                    MoleculeGraph subg2 = a2.getParent();
                    MolAtom[] atarr2 = subg2.getAtomArray();
                    ShortestPath shortestPath2; 
                    if (shortestPaths.containsKey(subg2)) {
                        shortestPath2 = shortestPaths.get(subg2);
                    } else {
                        shortestPath2 = new ShortestPath(subg2);
                        shortestPaths.put(subg2, shortestPath2);
                    }
                    for (int j = 0; j < ringSets.length; j++) {
                        if (Ints.contains(ringSets[j], subgraphHit[i])) {
                            MolAtom[] ligands = a1.getLigands();
                            for(int k=0;k<ligands.length;k++){
                                for(int l=k+1;l<ligands.length;l++){
                                    if(Ints.contains(ringSets[j],markushDiagram.indexOf(ligands[k])) &&
                                       Ints.contains(ringSets[j],markushDiagram.indexOf(ligands[l]))){
                                        // the ligands border the ring; find the attachment points of the member with the same orders
                                        int ligandorderK = a1.getLigandOrder(ligands[k]);
                                        int ligandorderL = a1.getLigandOrder(ligands[l]);
                                        int ind1 = 0;
                                        int ind2 = 0;
                                        for(MolAtom atom:atarr2){
                                            if(atom.getAtno() == 138){
                                                if(atom.getRgroupAttachmentPointOrder() == ligandorderK){
                                                    ind1 = subg2.indexOf(atom);
                                                }
                                                if(atom.getRgroupAttachmentPointOrder() == ligandorderL){
                                                    ind2 = subg2.indexOf(atom);
                                                }
                                            }
                                        }
                                        int[] hitPath = shortestPath2.getPath(ind1, ind2).or(EmptyArrays.INT);
                                        int count = hitPath.length;
                                        for (int o = 0; o < count; o++) {
                                            if (subg2.getAtom(hitPath[o]) == a2) {
                                                // Ring size is the ring length without the R atom,
                                                // plus earlier levels' interior atoms, plus the
                                                // member path without its two end atoms. Example: a
                                                // 6-ring through the R atom and a 4-atom path
                                                // between the attachment points give 6 - 1 + 0 + 4 -
                                                // 2 = 7.
                                                int ringSize = ringSets[j].length - 1 + pathSizes[ligandorderK][ligandorderL] + count - 2;
                                                if (smallestRingSizes[tAt] == 0 || smallestRingSizes[tAt] > ringSize) {
                                                    smallestRingSizes[tAt] = ringSize;
                                                }                                 
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return queryData.ringSizeQueries[qAt] == smallestRingSizes[tAt];
    }

    /**
     * In case of markush search, it is not computed.
     * @see MoleculeMatcher#getSSR()
     */
    @Override
    protected int[][] getSSR() {
        // Under Markush search the ring checks use ring sets of the union graph, so no SSR is
        // supplied.
        if (markushDisabled) {
            return super.getSSR();
        }
        return null;
    }

    /**
     * @return the rings of the graph, as selected by the SSR type of the search options
     */
    private int[][]getRingSets(MoleculeGraph graph){
        // CSSR when the options ask for it, SSSR otherwise.
        switch (searchOptions.getSSRType()) {
            case CSSR: return graph.getCSSR();
            case SSSR: return graph.getSSSR();
            default: return  graph.getSSSR();
            }
    }

    /**
     * Creates a copy of the union graph with all bonds set to single.
     * @return the copy
     */
    private MoleculeGraph createSingleBondGraph() {
        // Works on a copy so bond types and, later, atomic numbers can change without touching the
        // union graph; with all bonds single, getImplicitHcount gives the count before extra bond
        // orders are subtracted.
        MoleculeGraph graph = new MoleculeGraph();
        unionGraph.clonecopy(graph);
        final MolBond[] bondArray = graph.getBondArray();
        for (MolBond b : bondArray) {
            b.setType(1); 
        }
        return graph;
    }

    /**
     * Counts the bonds (or bonds and attachments) of the atom, without plain hydrogen and lone pair neighbours.
     * @param useBondCount whether to start from the bond count instead of the bond and attachment count
     */
    private int countBondsOrAttachments(MolAtom a, boolean useBondCount) {
        // Example: a carbon bonded to two carbons and one plain hydrogen counts 2 with
        // useBondCount true.
        final int n = a.getBondCount();
        int tempExp = useBondCount ? n : MolImportUtil.countBondsAndAttachments(a);
        for (int k = 0; k < n; k++) {
            MolAtom b = a.getLigand(k);
            int aNo = b.getAtno();
            if ((aNo == 1 && MoleculePropertiesUtil.isPlainH(b)) || aNo == 130) {
                tempExp--;
            }
        }
        return tempExp;
    }

    /**
     * @return the bond count (or the union graph neighbour count) of the supergraph atom,
     * without the lone pair neighbours in the union graph
     */
    private int countNeighboursWithoutLonePairs(int index, boolean useBondCount) {
        // The union neighbour count counts each entry of the set, repeated neighbours included;
        // entries are index+1, so the absolute value minus one gives the union atom, and lone
        // pairs (atomic number 130) are not counted.
        MolAtom a = supergraph.getAtom(index);
        int tempExp = useBondCount ? a.getBondCount() : atomNeighbourSets[index].size();
        int[] arr = atomNeighbourSets[index].toArray();
        for (int element: arr) {
            Integer currUnionIdx = Math.abs(element);
            final MolAtom unionAtom = unionGraph.getAtom(currUnionIdx - 1);
            if (unionAtom.getAtno() == 130) {
                tempExp--;
            }
        }
        return tempExp;
    }

    /**
     * Returns the array with fragment ids. Fragments are sets of interconnected
     * atoms.
     * @return the fragment ids in an integer array
     */
    @Override
    protected int[] getFragIds() {
        // Breadth-first labelling over the search graph connection table; ids start at 1 so 0
        // marks unvisited atoms. Example: atoms 0 and 1 bonded and atom 2 alone give [1,1,2]
        // before rearrange reorders it.
        int[] ids = new int[searchGraph.getAtomCount()];
        int id = 0;
        for (int i = 0; i < searchGraph.getAtomCount(); i++) {
            if (ids[i] != 0) {
                continue;
            }
            id++;
            ids[i] = id;
            LinkedList<Integer> frontier = new LinkedList<Integer>();
            frontier.add(i);
            while (!frontier.isEmpty()) {
                int atidx = (frontier.remove()).intValue();
                int cnt = bondCounts[atidx];
                int offset = bondOffsets[atidx];
                for (int j = offset; j < offset + cnt; j++) {
                    if (ids[bondToAtoms[j]] != 0) {
                        continue;
                    }
                    ids[bondToAtoms[j]] = id;
                    frontier.add(Integer.valueOf(bondToAtoms[j]));
                }
            }
        }
        return innerToRearrangedMapper.rearrange(ids, -1);
    }

    /**
     * Sets the chiral neighbours and replaces them by the union graph atoms bound to the Markush atom.
     * @param qAt query atom index
     */
    @Override
    protected boolean setChiralNeighbors(int qAt) {
        // idx[qAt]-1 is the target paired with the query atom. The inherited neighbour list names
        // supergraph atoms; each is replaced by the union atom of its walk bonded to the centre,
        // or else by an unused neighbour of atomic number 138. An exception carrying the implicit
        // H count means only three neighbours are explicit.
        int implicitHCount = 0;
        int markushIdx = idx[qAt] - 1;
        int tAt = atomForIndex(markushIdx);  
        if (tAt < 0) 
            return true;
        MolAtom a = unionGraph.getAtom(tAt);
        int neededNeighCount = 4;
        boolean neighboursSet;
        try {
            neighboursSet = super.setChiralNeighboursFromMolecule(qAt);
        } catch (ParityCannotBeEvaluatedYetException e) {
            // The exception message holds the implicit hydrogen count as a number.
            implicitHCount = Integer.parseInt(e.getMessage());
            neededNeighCount = 3;
            neighboursSet = true;
        }
        if (!neighboursSet) {
            return false;
        }
        for (int i = 0; i < neededNeighCount; i++) {
            final int markushNeiIdx = chneib[i];
            if (markushNeiIdx == Integer.MAX_VALUE) {
                continue;
            }
            // choose the union graph atom of the walk which is bound to the Markush atom
            int[] mHit = supergraph.getGraphUnionWalk(markushNeiIdx);
            boolean found = false;
            for (int j = 0; j < mHit.length; j++) {
                MolAtom a1 = unionGraph.getAtom(mHit[j]);
                if (a1.isBoundTo(a)) {
                    chneib[i] = mHit[j];
                    found = true;
                    break;
                }
            }
            for (int j = 0; j < a.getBondCount() && !found; j++) {
                // a neighbour across the attachment point of a member atom: the attachment point stands for it
                found = a.getLigand(j).getAtno() == 138 && !ArrayTools.contains(chneib, unionGraph.indexOf(a.getLigand(j)));
                chneib[i] = found ? unionGraph.indexOf(a.getLigand(j)) : chneib[i];
            }
            // No union atom could stand in for the neighbour, so the stereo comparison cannot
            // proceed and an unchecked exception ends matching.
            if (!found) {
                throw new RuntimeException("Could not assign neighbor " + i + " of Markush atom " + markushIdx + " matching to " + "query atom " + qAt);
            }
        }
        // taking care of the implicit hydrogens
        if (neededNeighCount == 3) {
            try {
                addImplHChiralNeighbours(implicitHCount, a, unionGraph);
            } catch (ParityCannotBeEvaluatedYetException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares the parity of each query stereocentre with that of the Markush atom it is mapped to, the target ligands in the
     * order of the query's ({@link #setChiralNeighbors(int)}); a searcher that has a TetrahedralMatcher leaves this to it.
     * Enantiomer search (4) also takes the mirror image of the query, all its centres inverted.
     * @return false if a stereocentre does not match
     */
    private boolean isChiralityMatching() {
        // A TetrahedralMatcher among the extra matchers takes over parity; otherwise stereo type 1
        // accepts any parity without comparing.
        int type = searchOptions.getStereoSearchType();
        for (MoleculeMatcher m : extraMatchers) {
            if (m instanceof TetrahedralMatcher) {
                return true;
            }
        }
        return type == 1 || isChiralityMatching(type, false) || type == 4 && isChiralityMatching(type, true);
    }

    /**
     * For each mapped query stereocentre with nonzero parity, query ligands are listed in
     * connection table order, mapped ones first, and compared with chneib from setChiralNeighbors;
     * if the two orderings differ in parity class the target parity is flipped before
     * ParityMatchTable decides.
     */
    private boolean isChiralityMatching(int type, boolean inverted) {
        for (int q = 0; q < queryAtomCount; q++) {
            int qo = queryData.origAtomIndexes[q];
            int qParity = qo < 0 ? 0 : queryData.getStereoParity(qo);
            // An index past origAtomIndexes belongs to an extra node, which has no Markush atom.
            int tAt = idx[q] - 1 < origAtomIndexes.length ? atomForIndex(idx[q] - 1) : -1;
            if (qParity == 0 || tAt < 0 || !setChiralNeighbors(q)) {
                continue;
            }
            int[] ligands = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
            int c = 0;
            for (int i = 0; i < queryData.bondCounts[q] && c < 4; i++) {
                int qn = queryData.bondToAtoms[queryData.bondOffsets[q] + i];
                if (idx[qn] > 0 && idx[qn] - 1 < origAtomIndexes.length && origAtomIndexes[idx[qn] - 1] >= 0) {
                    ligands[c++] = queryData.origAtomIndexes[qn];
                }
            }
            // ligands left unmapped (MCS) come last, as the target neighbours left over come last in chneib
            for (int i = 0; i < queryData.bondCounts[q] && c < 4; i++) {
                int qn = queryData.bondToAtoms[queryData.bondOffsets[q] + i];
                if (idx[qn] - 1 >= origAtomIndexes.length) {
                    ligands[c++] = queryData.origAtomIndexes[qn];
                }
            }
            Parity tParity = Parity.fromParityInfo(markushDiagram.getLocalParity(tAt), true);
            if (!MolAtom.isSameParityClass(ligands[0], ligands[1], ligands[2], ligands[3], chneib[0], chneib[1], chneib[2],
                    chneib[3])) {
                tParity = tParity.getOpposite();
            }
            Parity parity = Parity.fromParityInfo(qParity, true);
            if (!ParityMatchTable.get(type).getLocalMatching(inverted ? parity.getOpposite() : parity, tParity)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A member atom bonded to the centre through an R atom stands in its stereo as the R atom: the union graph atom of its walk
     * bonded to the centre.
     */
    @Override
    int stereoLigand(int centre, int ligand, MolStack.MolStackMapper mapper) {
        // Returns the first walk entry bonded to the centre, falling back to the inherited mapping
        // when none is or when the ligand has no supergraph atom.
        for (int w : origAtomIndexes[ligand] < 0 ? new int[0] : supergraph.getGraphUnionWalk(origAtomIndexes[ligand])) {
            if (unionGraph.getAtom(w).isBoundTo(unionGraph.getAtom(centre))) {
                return w;
            }
        }
        return super.stereoLigand(centre, ligand, mapper);
    }

    /**
     * Checks whether the Markush atoms behind the two indexes are joined by a bond other than a double bond.
     */
    private boolean isSkippedAtom(int ii, int jj) {
        // Each index is widened with the R atoms above it via addRgroupAtoms; the first Markush
        // bond found between the two sets decides, and no bond gives false.
        int[] qAtoms = {atomForIndex(ii)};
        int[] tAtoms = {atomForIndex(jj)};
        int[] qTmp = {ii};
        int[] tTmp = {jj};
        int[] qAtoms2 = addRgroupAtoms(qAtoms, qTmp);
        int[] tAtoms2 = addRgroupAtoms(tAtoms, tTmp);
        MolBond bond = null;
        for (int i = 0; i < qAtoms2.length; i++) {
            for (int j = 0; j < tAtoms2.length; j++) {
                if ((bond = markushDiagram.getAtom(qAtoms2[i]).getBondTo(markushDiagram.getAtom(tAtoms2[j]))) != null) {
                    return bond.getType() != 2;
                }
            }
        }
        return false;
    }

    /**
     * @return always false
     */
    protected boolean canSkipCTChecking(int fromAt, int toAt, int fromIdx, int toIdx) {
        return false;
    }

    /**
     * Linear scan of qAt1's slots in the query connection table.
     */
    private boolean isQueryNeighbour(int qAt1, int qAt2) {
        int off = queryData.bondOffsets[qAt1];
        for (int i = 0; i < queryData.bondCounts[qAt1]; i++) {
            if (queryData.bondToAtoms[off + i] == qAt2) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the homology converted union graph index of the atom, or the negative index itself
     */
    private final int atomForIndex(int qAt) {
        // Negative indexes pass through unchanged, as do negative origAtomIndexes entries;
        // otherwise the supergraph's homology converted index is returned.
        if (qAt < 0) {
            return qAt;
        }
        return origAtomIndexes[qAt] < 0 ? origAtomIndexes[qAt] : supergraph.getHomologyConvertedIndex(origAtomIndexes[qAt]);
    }

    @Override
    int bondCountAt(int qAt) {
        // Atoms without a supergraph atom count 0; others count bonds and attachments of the
        // homology converted union atom.
        int res = 0;
        if (origAtomIndexes[qAt] < 0) {
            return 0;
        } else {
            final int targetIdx = atomForIndex(qAt);
            res = MolImportUtil.countBondsAndAttachments(unionGraph.getAtom(targetIdx));
        }
        return res;
    }
    
    
    @Override
    int valenceOf(int index) {
        return supergraph.getValence(origAtomIndexes[index]);
    }

    @Override
    boolean isAmbiguousCompatible(int tAt, int qAt) {
        // Atoms of ambiguous valence are compatible with any valence, so only other atoms go
        // through the inherited test.
        if (!(hasAmbiguousValence(qAt))) {
            return super.isAmbiguousCompatible(tAt, qAt);
        }
        return true;
    }

    /**
     * @param qAt atom index
     * @return <code>true</code> if valence queries are present and the atom has an ambiguous valence
     */
    private boolean hasAmbiguousValence(int qAt) {
        // -2 in valenceValues marks an ambiguous valence.
        return hasValenceQueries() && valenceValues[qAt] == -2;
    }

    @Override
    protected RingClassifier getTargetRingClassifier() {
        return new SupergraphBondClassifier();
    }

    @Override
    protected int getTargetAromaticity(int tAt) {
        // Side effect: meeting an ambiguous aromatic atom sets hasAmbigArom, which later enables
        // the ambiguous aromaticity check and the R markers in markAmbiguousAromatic; such atoms
        // report aromaticity 3.
        int origAt = origAtomIndexes[tAt];
        if (origAt >= 0 && supergraph.isAmbiguousAromaticAtom(origAt)) {
            hasAmbigArom = true;
            return 3;
        } else {
            return super.getTargetAromaticity(tAt);
        }
    }

    @Override 
    protected boolean compareBondType(int qSlot, int tSlot) {
        // After the inherited comparison fails, a non-aromatic target bond still matches a query
        // bond of type 4, 6 or 7 when the supergraph marks it ambiguous aromatic;
        // KEKULE_MATCH_AMBIG turns this off.
        if (super.compareBondType(qSlot, tSlot)) {
            return true;
        }
        if (searchOptions.getMarkushAromHandling() == MarkushAromaticityHandlingOption.KEKULE_MATCH_AMBIG) {
            return false;
        }

        final int queryBondType = queryData.bondTypes[qSlot];
        // if the target bond is not aromatic, test whether it is an ambiguous aromatic bond
        if (bondTypes[tSlot] != 4 && isAromaticBondType(queryBondType)) {
            final int p2Atom1 = origAtomIndexes[bondFromAtoms[tSlot]];
            final int p2Atom2 = origAtomIndexes[bondToAtoms[tSlot]];
            return supergraph.isAmbiguousAromaticBond(p2Atom1, p2Atom2);
        }
        return false;
    }

    private boolean isAromaticBondType(final int bondType) {
        return bondType == 4 
            || bondType == 6 
            || bondType == 7;
    }

    @Override
    @Deprecated
    protected Molecule getTargetToPrint() {
        // Adds the ambiguous aromatic ring markers to the printed target.
        Molecule tar = super.getTargetToPrint();
        return markAmbiguousAromatic(tar);
    }

    /**
     * Marks the ambiguous aromatic ring atoms of a copy of the given molecule with the "R" query property.
     * @return the marked copy, or the given molecule if there is no ambiguous aromaticity
     */
    private Molecule markAmbiguousAromatic(Molecule result) {
        // The given molecule is left unchanged when markers are written; each atom with an
        // ambiguous aromatic ring marker gets its marker index as the R query property.
        if (!hasAmbigArom) return result;
        Molecule ctmp = result.clone();
        for (int qAt = 0; qAt < ctmp.getAtomCount(); qAt++) {
            final MolAtom a = ctmp.getAtom(qAt);
            String mtmp =  AromUtil.getFirstAmbigAromRingMarker(a);
            if (mtmp != null) {
                a.setQProp("R", AromUtil.getAmbigAromRingMarkerIndex(mtmp));
            }
        }
        return ctmp;
    }

    @Override
    protected void addToHit(int qAtom, int tAtom) {
        // After the inherited add, the supergraph ancestors are visited: the first hit under a
        // parent clears the candidate columns of that parent's children in other groups; once a
        // parent already has a hit, its ancestors were handled earlier and the walk stops.
        // Example: two atoms of one member matched in turn clear the other groups only on the
        // first.
        if (LOGGER.isLoggable(Level.FINE) && queryData.queryRearrangedToOrig != null && queryData.origAtomIndexes[qAtom] > -1 && origAtomIndexes[tAtom] > -1) {
            LOGGER.fine("Added to hit: non-rearr q -" + (queryData.queryRearrangedToOrig[queryData.origAtomIndexes[qAtom]] + 1) + " markush t-" + (supergraph.getOrigAtomIndex(origAtomIndexes[tAtom]) + 1));
        }
        super.addToHit(qAtom, tAtom);
        // Indexes past origAtomIndexes and atoms without a supergraph atom have no ancestors to
        // update.
        if (tAtom >= origAtomIndexes.length)
            return;
        int atIn = origAtomIndexes[tAtom];
        if (atIn == -1)
            return;
        int pid = 0, gid = 0, atid = 0, igRC = 0;
        atid = supergraph.getID(atIn);
        pid = supergraph.getParentIDByID(atid);
        while (pid != -1) {
            gid = supergraph.getGroupByID(atid);
            igRC = incrementParentHitCount(pid, gid);
            if (igRC > 1) {
                return;
            }
            clearOtherGroupsOf(pid, gid);
            atid = pid;
            pid = supergraph.getParentIDByID(atid);
        }
    }

    /**
     * Clears the matching of the children of the parent which belong to another group.
     * @param gid group of the hit atom
     */
    private final void clearOtherGroupsOf(int pid, int gid) {
        // Children in the same group as the hit keep their candidates.
        int[] childs = supergraph.getChildrenIDs(pid);
        for (int i = 0; i < childs.length; i++) {
            if (supergraph.getGroupByID(childs[i]) != gid) {
                clearLeafColumns(childs[i]);
            }
        }
    }

    /**
     * Clears the columns of all leaf atoms below the given supergraph node.
     * @param nodeId supergraph node id
     */
    private final void clearLeafColumns(int nodeId) {
        // Iterative depth-first walk over supergraph node ids; leaves are mapped to search graph
        // indexes through idxAtomInMatomArray, and those mapped to -1 are skipped.
        IntVector toUndepth = new IntVector();
        toUndepth.add(nodeId);
        while (!toUndepth.isEmpty()) {
            int currItem = toUndepth.removeLast();
            int[] childs = supergraph.getChildrenIDs(currItem);
            if (childs.length == 0) {
                // a leaf: clear its column if it is a matchable atom
                int qAt = supergraph.getAtomIndex(currItem);
                qAt = idxAtomInMatomArray[qAt];
                if (qAt != -1)
                    clearColumn(qAt);
            } else {
                for (int i = 0; i < childs.length; i++) {
                    toUndepth.add(childs[i]);
                }
            }
        }
    }

    /**
     * Increments the hit count of the given parent.
     * @return the new hit count
     */
    private int incrementParentHitCount(int g, int rgC) {
        // Starts at 1 for an unseen parent; addToHit treats any result above 1 as a parent already
        // handled.
        int res = 0;
        Integer key = Integer.valueOf(g), value = parentHitCounts.get(key);
        if (value == null) {
            res = 1;
            parentHitCounts.put(key, res);
        } else {
            res = value.intValue();
            parentHitCounts.put(key, ++res);
        }
        return res;
    }
    
    /**
     * Decrements the hit count of the given parent, removing it when it reaches zero.
     * @param g parent id
     * @param rgC group id
     * @return the new hit count, or -1 if the parent has no hit count
     */
    private int decrementParentHitCount(int g, int rgC) {
        // The entry is removed at zero so the next increment starts at 1 again; -1 means the
        // parent had no count.
        int res = -1;
        Integer key = Integer.valueOf(g), value = parentHitCounts.get(key);
        if (value == null) {
            return res;
        } else {
            res = value.intValue();
            --res;
            if (res == 0)
                parentHitCounts.remove(key);
            else
                parentHitCounts.put(key, res);
        }
        return res;
    }

    /**
     * Removes the atom from the hit and decrements the hit counts of its parents.
     */
    @Override
    protected void removeFromHit(int qAt, int tAtIn, boolean nullify) {
        // Mirrors addToHit by lowering the count of every ancestor, without stopping early.
        super.removeFromHit(qAt, tAtIn, nullify);
        if (tAtIn >= origAtomIndexes.length)
            return;
        int atIn = origAtomIndexes[tAtIn];
        if (atIn == -1)
            return;
        int pid = 0, gid = 0, atid = 0;
        atid = supergraph.getID(atIn);
        pid = supergraph.getParentIDByID(atid);
        while (pid != -1) {
            gid = supergraph.getGroupByID(atid);
            decrementParentHitCount(pid, gid);
            atid = pid;
            pid = supergraph.getParentIDByID(atid);
        }
    }

    /**
     * Checks the query features unless Markush search is switched off, then sets the query.
     */
    @Override
    protected void reallySetQueryMolStack(MolStack s) {
        // Query features are validated on the original input before the inherited setup, throwing
        // UnsupportedQueryException for unsupported ones; with Markush checks on and implicit H
        // matching enabled, the query then counts explicit hydrogens only.
        final Molecule instantMolecule = s.getMol(MolStack.LayerName.SEARCHER_ORIG_INPUT);
        if (!markushDisabled) {
            checkQueryFeatures(instantMolecule, searchOptions);
        }
        super.reallySetQueryMolStack(s);
        if (!markushDisabled && searchOptions.getImplicitHMatching() != SearchConstants.IMPLICIT_H_MATCHING_DISABLED) {
            queryData.explicitHydrogensOnly = true;
        }
    }

    /**
     * Checks the query for features which are not supported with Markush targets.
     * @param instantQuery query molecule
     * @param settings search options
     */
    private static void checkQueryFeatures(Molecule instantQuery, MolSearchOptions settings) {
        // Rejects, in order: undefined R atoms with the group matching option, complex R-group
        // queries, reactions, explicit lone pairs (atomic number 130), SMARTS atom expressions
        // with unsupported primitives, and query properties outside supportedQueryFeatures other
        // than those prefixed VMN or rgsearch.
        Molecule simplifiedQuery = instantQuery.getSimplifiedMolecule();
        if (settings.isUndefinedRAtomMatchingGroup() && SearchUtil.hasUndefinedRAtom(instantQuery)) {
            throw new UnsupportedQueryException("Undefined R-atom matching group is not supported" + " in case of Markush targets. Please choose any atom option for" + " undefined R-atom matching.");
        }
        if (simplifiedQuery instanceof RgMolecule && ((RgMolecule)simplifiedQuery).getRgroupCount() > 0 && RgMolChecker.isComplexQuery(simplifiedQuery)) {
            throw new UnsupportedQueryException("Complex R-group queries are not" + " supported in case of Markush targets.");
        }
        if (simplifiedQuery instanceof RxnMolecule) {
            throw new UnsupportedQueryException("Reaction query is not" + " supported in case of Markush targets.");
        }
        for (int i = 0, n = instantQuery.getAtomCount(); i < n; i++) {
            MolAtom a = instantQuery.getAtom(i);
            if (a.getAtno() == 130) {
                throw new UnsupportedQueryException("Explicit lone pair in query is not supported in case of Markush targets.");
            }
            String smarts = a.getQueryString();
            if (smarts != null) {
                // Each atom's SMARTS string is parsed into a tree; a parse error is reported as
                // UnsupportedQueryException with the atom index.
                StringReader smartsReader = new StringReader(smarts);
                SmartsAtomTreeParser p = new SmartsAtomTreeParser(smartsReader);
                try {
                    final SimpleNode root = p.parseSmartsAtomExpression();
                    final String s = checkSmartsAtomTree(root);
                    if (s != null) {
                        throw new UnsupportedQueryException("On atom #" + i + ", the SmartsAtomTreeChecker detected the problem: " + s);
                    }
                } catch (ParseException ex) {
                    throw new UnsupportedQueryException("SMARTS ParserException on query" + " on atom #" + i + ".", ex);
                }
            }
            String[] qProps = a.getQPropNames();
            for (int z = 0; z < qProps.length; z++) {
                String currQProp = qProps[z];
                // allow properties starting with VMN and rgsearch
                if (currQProp.startsWith("VMN")) {
                    continue;
                }
                if (currQProp.startsWith("rgsearch")) {
                    continue;
                }
                if (ArrayTools.indexOf(supportedQueryFeatures, currQProp, 0, supportedQueryFeatures.length) == -1) {
                    // The message joins the property name directly with its integer value.
                    throw new UnsupportedQueryException("Query property " + currQProp + a.getQPropAsInt(currQProp));
                }
            }
        }
    }

    /**
     * Depth-first over the SMARTS atom tree: nodes of id 5 are rejected when their value starts
     * with one of the listed letters, or with R followed by a positive number (R2 fails, R or R0
     * passes); nodes of id 8 always fail. A problem in any child returns the generic message
     * instead of the child's.
     */
    private static String checkSmartsAtomTree(SimpleNode node) {
        switch (node.getId()) {
        case 5:
            switch (node.getValue().charAt(0)) {
            case 'X':
            case 'D':
            case 'H':
            case 'h':
            case 'r':
            case 'u':
            case 'v':
            case 'S':
            case 'c':
                return "unsupported SMARTS atom: " + node.getValue().charAt(0);
            case 'R':
                if (node.getValue().length() > 1 && Integer.parseInt((node.getValue()).substring(1)) > 0) {
                    return "unsupported SMARTS atom " + node.getValue().charAt(0);
                }
                break;
            default:
                break;
            }
            break;
        case 8:
            return "unsupported SMARTS atom";
        default:
            break;
        }
        for (int i = 0; i < node.jjtGetNumChildren(); ++i) {
            final String s = checkSmartsAtomTree(node.jjtGetChild(i));
            if (s != null) {
                return "unsupported SMARTS atom";
            }
        }
        return null;
    }

    /**
     * Query property names accepted on Markush targets; checkQueryFeatures looks names up here by
     * exact match.
     */
    private static String[] supportedQueryFeatures = new String[]{
    	"a",
    	"A",
    	"R",
    	"rb",
    	"s",
    	"D",
    	"u",
    	"X",
		"H",
    	"c"
	};

    /** Atoms of complete homology groups, cached for refinement. */
    private IntVector completeHgAtoms;
    
    @Override
    protected boolean isMultivalent(final int qAt, final boolean explicitOnly) {	
    	// Counts bonds of the homology converted union atom, or its attachment points when it has
    	// no bonds, plus implicit H. Example: three bonds and one implicit H give 4, multivalent
    	// when explicitOnly is false (above 3) but not when true (above 4).
    	int targetAt = atomForIndex(qAt);
    	if (targetAt < 0) return false;
    	MolAtom a = unionGraph.getAtom(targetAt);
    	int valence = a.getBondCount();
    	if (valence==0) {
    		valence += MolImportUtil.countSingleAtomAttachments(a);
    	}
    	valence += a.getImplicitHcount();
        return explicitOnly ? valence > 4 : valence > 3;    	
    }
    
	@Override
	protected void initMolecule() throws SearchException {
		// Order matters: queryBondCounts is built only on the target side; clearCaches drops lazy
		// data of the previous target; union neighbour sets must exist before explicit slots are
		// counted from them, hydrogen flags then lower those slots, and multicenter ligand counts
		// must exist before they are subtracted.
		super.initMolecule();
		if (!_IAmTheQuery) {
			queryBondCounts = new int[queryData.atomCount()];
			for(int i=0; i<queryData.atomCount();i++) {
				queryBondCounts[i] = countBondsOrAttachments(queryData.atoms[i], true);
			}
		}
		clearCaches();
		computeUnionNeighbours();
		computeExplicitBondSlots();
		computeHydrogenFlags();
		computeMultivalentFlags();
		subtractMulticenterLigands();
		if(!_IAmTheQuery && LOGGER.isLoggable(Level.FINE)) logIndexMap();
	}

	/**
	 * Clears the cached values.
	 */
	private void clearCaches(){
        // Only lazily filled data is reset here; the arrays initMolecule rebuilds are replaced
        // there.
        this.atomNeighbourSets = null;
		this.unsaturatedFlags = null;
		this.singleBondGraph = null;
		this.minBondCounts = null;
		this.maxBondCounts = null;
		this.minConnections = null;
		this.maxConnections = null;
		this.minHydrogens = null;
		this.maxHydrogens = null;
		this.ringBondCounts = null;
		this.ringBondClassifier = null;
		this.ringCountValues = null;
		this.ringSets = null;
		this.ringMemberCounts = null;
		this.shortestPaths = null;
		this.smallestRingSizes = null;
		this.ringSizeMinima = null;
		this.markushHydrogenFlags = null;
		this.markushNonHydrogenFlags = null;
		this.completeHgAtoms = null;
	}

	/**
	 * Computes the graph union walks and the union graph neighbour sets of the atoms.
	 */
	private void computeUnionNeighbours(){
		// For each pair of bonded search graph atoms the two walks are compared; the neighbour's
		// entry at the first differing position is stored as index+1, or its last entry when its
		// walk is a prefix. A repeat is stored negated when the Markush atoms are bonded and share
		// an S-group, or in the prefix case. Example: [2,7] with [2,9] stores 10; with [2] stores
		// 3.
		atomNeighbourSets = new IntArrayIntSet[searchGraph.getAtomCount()];
		graphUnionWalks = new int[searchGraph.getAtomCount()][];
		for(int i=0;i<searchGraph.getAtomCount();i++){
			int orig = origAtomIndexes[i];
	            if (orig != -1) {
	                graphUnionWalks[i] = supergraph.getGraphUnionWalk(orig);
	            } else {
	                graphUnionWalks[i] = EmptyArrays.INT;
	            }
		}
		MolAtom[] markushAtoms = markushDiagram.getAtomArray();
		Sgroup[] sgroups = markushDiagram.getSgroupArray();
		// commonSgroups maps each Markush atom index to the positions of the S-groups containing
		// it, used only to decide repeated neighbours.
		HashMap <Integer, BitSet> commonSgroups = new HashMap<Integer, BitSet>();
		for (int i = 0; i < sgroups.length; i++) {
			for(MolAtom a: sgroups[i].getAtomArray()){
				int idx = markushDiagram.indexOf(a);
				if (!commonSgroups.containsKey(idx)) {
					commonSgroups.put(idx, new BitSet(sgroups.length));
				}
				commonSgroups.get(idx).set(i, true);
			}
		}
		int cnt, offset;
		for(int i=0;i<searchGraph.getAtomCount();i++){
			cnt = bondCounts[i];
			offset = bondOffsets[i];
			atomNeighbourSets[i] = new IntArrayIntSet(cnt);
			if(graphUnionWalks[i]==null || graphUnionWalks[i].length == 0)
				continue;
			for(int j=offset;j<offset+cnt;j++){
				if(graphUnionWalks[bondToAtoms[j]]==null || graphUnionWalks[bondToAtoms[j]].length == 0)
					continue;
				int z = 0;
				while(z<Math.min(graphUnionWalks[i].length,graphUnionWalks[bondToAtoms[j]].length) && graphUnionWalks[i][z] == graphUnionWalks[bondToAtoms[j]][z])
					z++;
				if(z<graphUnionWalks[bondToAtoms[j]].length){
					if(!atomNeighbourSets[i].contains(graphUnionWalks[bondToAtoms[j]][z] + 1))
						atomNeighbourSets[i].add(graphUnionWalks[bondToAtoms[j]][z] + 1);
					else{
						int a = graphUnionWalks[bondToAtoms[j]][z];
						int b = (graphUnionWalks[i].length>z)?graphUnionWalks[i][z]:graphUnionWalks[i][graphUnionWalks[i].length-1];
						// repeated neighbour: mark it if the bonded atoms share an S-group
						if(markushAtoms[a].getBondTo(markushAtoms[b])!=null){
							BitSet a1 = commonSgroups.get(a);
							BitSet a2 = commonSgroups.get(b);
							if(a1 != null && a2 != null && a1.intersects(a2))
								atomNeighbourSets[i].add(-graphUnionWalks[bondToAtoms[j]][z] - 1);
						}
					}
				}
				// then graphUnionWalks[bondToAtoms[j]].length == z
				else if(z==graphUnionWalks[bondToAtoms[j]].length){
					if(!atomNeighbourSets[i].contains(graphUnionWalks[bondToAtoms[j]][z-1] + 1))
					atomNeighbourSets[i].add(graphUnionWalks[bondToAtoms[j]][z-1] + 1);
					else if(graphUnionWalks[i][z-1]==graphUnionWalks[bondToAtoms[j]][z-1])
						atomNeighbourSets[i].add(-graphUnionWalks[bondToAtoms[j]][z-1] - 1);
				}				
			}
			atomNeighbourSets[i].compact();
		}
		commonSgroups.clear();
	}

	private void computeExplicitBondSlots(){
		// Starts from the union neighbour count without lone pairs; computeHydrogenFlags and
		// subtractMulticenterLigands lower it afterwards.
		this.explicitBondSlots = new int[searchGraph.getAtomCount()];
		for (int qAt = 0; qAt < searchGraph.getAtomCount(); qAt++) {
            if (origAtomIndexes[qAt] != -1) {
                explicitBondSlots[qAt] += countNeighboursWithoutLonePairs(qAt, false);
            }
        }
	}
	
	private void computeHydrogenFlags(){
		// After the per-union-atom flags are set, each target atom loses one slot for every
		// neighbour that must be hydrogen and counts one ambiguous bond for every neighbour that
		// may be either. Example: neighbours C, H and a singly bonded R atom with members H and
		// CH3 give 2 slots and 1 ambiguous bond.
		this.ambiguousBondCounts = new int[searchGraph.getAtomCount()];
		int hydAndNeiCnt = unionGraph.getAtomCount();
		markushHydrogenFlags = new BitSet(hydAndNeiCnt);
		markushNonHydrogenFlags = new BitSet(hydAndNeiCnt);
		for(int i=0;i<hydAndNeiCnt;i++){
			int res = hydrogenFlagsOf(i);
			markushHydrogenFlags.set(i, (res&CAN_BE_H)>0);
			markushNonHydrogenFlags.set(i, (res&CAN_BE_NON_H)>0);
		}
		for(int i=0;i<searchGraph.getAtomCount();i++){
			if(origAtomIndexes[i]==-1)
				continue;
			int[] arr = atomNeighbourSets[i].toArray();
			for (int element: arr) {
                int targetAtIdx = Math.abs(element) - 1;
				boolean a1 = markushHydrogenFlags.get(targetAtIdx);
				boolean a2 = markushNonHydrogenFlags.get(targetAtIdx);
				if(a1 && !a2)
					explicitBondSlots[i]--;
				if(a1 && a2)
					ambiguousBondCounts[i]++;
			}
		}
	}

	/**
	 * @return the hydrogen flags of the union graph atom
	 */
	private int hydrogenFlagsOf(int z){
		return hydrogenFlags(unionGraph.getAtom(z));
	}

	/**
	 * Atom lists take flags from their entries, R atoms from their members when the R atom has
	 * exactly one bond; an R atom with more bonds counts as non-hydrogen, and one whose group is
	 * not found gets no flag. Scanning stops once both flags are set.
	 */
	private int hydrogenFlags(MolAtom a){
		int unGrAtno = a.getAtno();
		int res = 0;
		switch(unGrAtno){
		case 1:
			res = CAN_BE_H;
			break;
		case 128: {
			int[] atnos = a.getList();
			for(int i=0;i<atnos.length && res != CAN_BE_H_MASK;i++){
				if(atnos[i]==1)
					res |= CAN_BE_H;
				else
					res |= CAN_BE_NON_H;
			}
		}
			break;
		case MolAtom.RGROUP: {
			int rCount = a.getBondCount();
			if (rCount != 1){
				res = CAN_BE_NON_H;
				break;
			}
			RgMolecule m = markushDiagram instanceof RgMolecule ? (RgMolecule)markushDiagram : null;
			int ind = m == null ? -1 : m.findRgroupIndex(a.getRgroup());
			if (ind != -1) {
				for (int memberIdx = 0, memberCount = m.getRgroupMemberCount(ind); memberIdx < memberCount && res != CAN_BE_H_MASK; memberIdx++) {
					if (isHydrogenOrDummyPair(m.getRgroupMember(ind, memberIdx))){
						res |= CAN_BE_H;
					} else {
						res |= CAN_BE_NON_H;
					}
				}
			}
		}
			break;
		default:
			res = CAN_BE_NON_H;
			break;
		}
		return res;
	}

	private void computeMultivalentFlags(){
		// Counted per Markush atom: every atom of a multicenter S-group that has a non-coordinate
		// bond and whose central atom has a single bond to a non-hydrogen atom gains one, so an
		// atom in two such S-groups counts 2.
		multicenterLigandCounts = new int[unionGraph.getAtomCount()];
		Sgroup[] sgroups = markushDiagram.getSgroupArray();
		for (int i = 0; i < sgroups.length; i++) {
            if (sgroups[i] instanceof MulticenterSgroup) {
                MulticenterSgroup sgroup = (MulticenterSgroup)sgroups[i];
                MolAtom centralAtom = sgroup.getCentralAtom();
                if (sgroup.hasNonCoordinateBond() && centralAtom.getBondCount() == 1 && centralAtom.getBond(0).getOtherAtom(centralAtom).getAtno() != 1) {
                    MolAtom[] lcs = sgroup.getAtomArray();
                    for (int z = 0; z < lcs.length; z++) {
                        multicenterLigandCounts[markushDiagram.indexOf(lcs[z])]++;
                    }
                }
            }
		}
	}


	private void subtractMulticenterLigands() {
		// Each atom's explicit slots lose the multicenter ligands counted at its original index.
		for (int tAt = 0; tAt < searchGraph.getAtomCount(); tAt++) {
			int sAtIdx = origAtomIndexes[tAt];
            if (sAtIdx > -1) {  
                explicitBondSlots[tAt] -= multicenterLigandCounts[supergraph.getOrigAtomIndex(sAtIdx)];
            }
        }
	}

	@Override
	protected boolean isUnsaturatedAtom(int qAt) {
		if (markushDisabled) {
			return super.isUnsaturatedAtom(qAt);
		}
		if (HomologyConstants.isHomology(supergraph.getAtom(origAtomIndexes[qAt]).getAliasstr())) {
			return true;
		}
		if(unsaturatedFlags == null){
			this.unsaturatedFlags = ArrayTools.createArray(searchGraph.getAtomCount(), -1);
		}		

		if(unsaturatedFlags[qAt]==-1){
			// The last walk entry is taken as the Markush atom, so the walk must be non-empty.
			int markushAtomIdx = graphUnionWalks[qAt][graphUnionWalks[qAt].length-1];
			MolAtom a = markushDiagram.getAtom(markushAtomIdx);
			int cnt = a.getBondCount();
			int currentFlag = 0;
			for (int i = 0; i < cnt && currentFlag != 1; i++) {
				int val = getBondClass(a.getBond(i).getType());
				if (val == 1) {
					currentFlag = 1;
				} else {
					currentFlag = Math.max(currentFlag, val);
				}
			}
			sgroups:
				for (Sgroup sgroup: markushDiagram.findAllSgroupContaining(a)) {
					if (currentFlag != 1) {
						if (sgroup instanceof MulticenterSgroup) {
							MulticenterSgroup mcsg = (MulticenterSgroup)sgroup;
							int val = getBondClass(mcsg.getCentralAtom().getBond(0).getType());
							if (val == 1) {
								currentFlag = 1;
								break sgroups;
							} else {
								currentFlag = Math.max(currentFlag, val);
							}

						}
					}
				}
			unsaturatedFlags[qAt] = currentFlag;
		}
		return unsaturatedFlags[qAt]!=0;
	}

	 /**
    * @param type bond type
    * @return 1 if the bond type makes the atom unsaturated, 2 if it may, 0 otherwise
    */
   private int getBondClass(int type) {
       // Example: a type 2 bond gives 1, type 0 gives 2, and a type 1 bond falls to the default 0.
       switch (type) {
       case 0:
       case 5:
       case 6:
           return 2;
       case 2:
       case 3:
       case 4:
       case 7:
       case 64:
       case 128:
           return 1;
       }
       return 0;
   }
	
   /**
    * @param type Markush bond type
    * @return the minimum and maximum bond order of the bond type above a single bond
    */
   private int[] getBondHydrogenRange(int type){
	   // Returns a new array on each call, so callers may change the result. Example: type 3 gives
	   // {2,2}, two H fewer than a single bond; type 0 gives {0,2}; single and unlisted types give
	   // {0,0}.
	   switch (type) {
       case 0:
           return new int[]{0,2};
       case 2:
           return new int[]{1,1};
       case 3:
           return new int[]{2,2};
       case 4:
       case 7:
           return new int[]{0,1};
       case 5:
       case 6:
           return new int[]{0,1};
       case 64:
       case 128:
           return new int[]{1,1};
       }
       return new int[]{0,0};
   }
	
	@Override
	protected void createMoleculeMatchers() {
		// The homology translation matcher is added first unless broad translation is ALL,
		// followed by the extra matchers; each matcher is given this searcher.
		matcherList = new MatcherList();
        if (searchOptions.getHomologyBroadTranslation() != HomologyTranslationOption.ALL) {
            matcherList.add(new ConvertibleHomologyEqualTranslationMatcher());
        }
        matcherList.addAll(extraMatchers);
        for (MoleculeMatcher mm : matcherList) {
            mm.setSearcher(this);
        }
	}

    public boolean isLicensed() {
        return true;
    }

    public void setLicenseEnvironment(String value) {
        licenseEnvironment = value;
    }
}
