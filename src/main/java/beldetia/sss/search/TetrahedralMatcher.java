/*
 * Narrows a search map of query-to-target atom pairs by tetrahedral stereo parity. compareAllAtoms
 * runs first: prepareStereo computes a parity per search-internal atom for both sides, builds the
 * matching processor and, when enhanced stereo labels exist, the stereo-group getters, and then
 * pairs whose parity groups or group types cannot match are cleared. refine is called as mapping
 * proceeds, with queryIdx - 1 taken as the query atom just mapped. It tests each centre once its
 * neighbours are mapped and treats OR and AND groups as a whole. refine reads the state left by
 * compareAllAtoms, so compareAllAtoms must run first for the current query and target.
 */
package beldetia.sss.search;

import beldetia.common.util.IntVector;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.molstack.MolStack;
import beldetia.sss.search.searchmap.SearchMap;
import beldetia.sss.search.tautomer.TautomerUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.google.common.primitives.Ints;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Class responsible for tetrahedral stereo matching, implementing the
 * {@link MoleculeMatcher} interface.
 * 
 */
public class TetrahedralMatcher implements MoleculeMatcher {

    /**
     * Serves both sides: queryData holds the query data and the searcher itself holds the target
     * data; idx maps a query atom to its target atom plus one.
     */
    private StructureSearch searcher;
    /**
     * Cached in prepareStereo; it selects both the parity match table and the enhanced group match
     * table.
     */
    private int stereoSearchType;
    /**
     * One flag per search-internal atom; atoms outside the region get a null parity and take no
     * part in stereo checks.
     */
    boolean[] queryCheckedRegion;
    boolean[] targetCheckedRegion;
    /**
     * Indexed by search-internal atom index: null means not checked or not present in the
     * transformed layer, NONE means no usable stereo centre.
     */
    private Parity[] queryParities;
    private Parity[] targetParities;
    private MolStack queryStack;
    private MolStack targetStack;
    private EnhancedStereoGetter queryStereoGetter;
    private EnhancedStereoGetter targetStereoGetter;
    
    private TetrahedralMatchingProcessor matchingProcessor;
    /**
     * Cleared by setTarget and setQuery so that parities are rebuilt lazily on the next
     * prepareStereo; everything else is rebuilt on every call.
     */
    private boolean targetPrepared = false;
    private boolean queryPrepared = false;
    private boolean hasStereo = false;

    /** {@inheritDoc} */
    @Override
    public void setTarget(Molecule mol) {
        // Only the flag is reset; the molecule is read later through the searcher's mol stacks.
        targetPrepared = false;
    }

    /** {@inheritDoc} */
    @Override
    public void setQuery(Molecule mol) {
        queryPrepared = false;
    }

    @Override
    public void setSearcher(StructureSearch searcher) {
        this.searcher = searcher;
    }

    @Override
    public boolean isSpecialQueryH(int idx) {
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSpecialTargetH(int atomidx) {
        return false;
    }

    private void prepareStereo() {
        // The stacks and search type are refreshed on every call; only the parity arrays and
        // checked regions are cached behind the prepared flags.
        stereoSearchType = searcher.getSearchOptions().getStereoSearchType();
        queryStack = searcher.queryData.molStack;
        targetStack = searcher.molStack;
        
        if (!queryPrepared) {
            queryCheckedRegion = TautomerUtil.getCheckedRegion(queryStack, searcher.getSearchOptions());
            queryParities = getParities(queryStack, queryCheckedRegion, searcher.queryData);
            queryPrepared = true;
        }
        
        // Stereo work is skipped when the query parities hold only NONE and UNSPEC, unless exact
        // search is on, which still needs the target parities.
        hasStereo = !hasOnlyNonStereoAtoms(queryParities) ||
                searcher.getSearchOptions().getStereoSearchType() == SearchConstants.STEREO_EXACT;
        if (!hasStereo) {
            return;
        }
        
        // Target parities are computed only once the query side has shown that stereo checking is
        // needed.
        if (!targetPrepared) {
            targetCheckedRegion = TautomerUtil.getCheckedRegion(targetStack, searcher.getSearchOptions());
            targetParities = getParities(targetStack, targetCheckedRegion, searcher);
            targetPrepared = true;
        }
        // Rebuilt on every call because it captures the current stacks and checked regions.
        matchingProcessor = new TetrahedralMatchingProcessor(searcher.getSearchOptions().getStereoModel(), ParityMatchTable.get(stereoSearchType), queryStack, targetStack, queryCheckedRegion, targetCheckedRegion);
        
        // Enhanced group handling is switched on when either side carries a label; otherwise both
        // getters are null and group checks are skipped throughout.
        boolean enhancedExists = hasEnhancedStereoLabel(queryStack, queryCheckedRegion, isEnantiomerSearch(), isQueryAbsolute())
                || hasEnhancedStereoLabel(targetStack, targetCheckedRegion, isEnantiomerSearch(), isTargetAbsolute());
        
        if (enhancedExists) {
            boolean[] queryAsymmetry = matchingProcessor.getQueryAsymmetry(queryParities);
            boolean[] targetAsymmetry = matchingProcessor.getTargetAsymmetry(targetParities);
            
            queryStereoGetter = getEnhancedStereoGetter(queryStack, queryCheckedRegion, queryAsymmetry, isEnantiomerSearch(), isQueryAbsolute());
            targetStereoGetter = getEnhancedStereoGetter(targetStack, targetCheckedRegion, targetAsymmetry, isEnantiomerSearch(), isTargetAbsolute());
        } else {
            queryStereoGetter = null;
            targetStereoGetter = null;
        }
        // Single-member groups are corrected on the query side only in exact mode, but on the
        // target side whenever a getter exists.
        if (searcher.getSearchOptions().getStereoSearchType() == SearchConstants.STEREO_EXACT) {
            correctSingleGroupParities(queryParities, queryStereoGetter);
        }
        correctSingleGroupParities(targetParities, targetStereoGetter);
    }
    
    /**
     * Returns true only if every entry is NONE or UNSPEC; an empty array gives true, and a null
     * entry counts as stereo and gives false.
     */
    private static boolean hasOnlyNonStereoAtoms(Parity[] parities) {
        for (Parity parity : parities) {
            if (parity != Parity.NONE && parity != Parity.UNSPEC) {
                return false;
            }
        }
        return true;
    }

    /**
     * Correct parities which are in single atom groups.
     */
    private static void correctSingleGroupParities(Parity[] parities,
            EnhancedStereoGetter stereoGetter) {
        if (stereoGetter == null) {
            return;
        }
        
        // Any entry that is not ODD or EVEN (NONE, UNSPEC or null) becomes ODD when its atom is
        // the only member of its stereo group, so it is then compared as an ordinary centre.
        for (int i = 0; i < parities.length; i++) {
            if (parities[i] == Parity.ODD || parities[i] == Parity.EVEN) {
                continue;
            }
            
            int[] sgMembers = stereoGetter.getStereoGroupMembers(stereoGetter.getStereoGroup(i));
            if (sgMembers.length == 1) {
                parities[i] = Parity.ODD;
            }
        }
    }

    private boolean isEnantiomerSearch() {
        return stereoSearchType == SearchConstants.STEREO_ENANTIOMER;
    }
    
    private boolean isQueryAbsolute() {
        return searcher.getSearchOptions().isQueryAbsoluteStereo();
    }
    
    private boolean isTargetAbsolute() {
        return searcher.getSearchOptions().isTargetAbsoluteStereo();
    }
    
    /** {@inheritDoc} */
    @Override
    public void compareAllAtoms(SearchMap searchMap) {
        prepareStereo();
        if (!hasStereo) {
            return;
        }
                
        EnhancedStereoMatchTable matchTable = queryStereoGetter != null && targetStereoGetter != null ?
                EnhancedStereoMatchTable.get(stereoSearchType) : null;
        
        // This pass sees no neighbour mapping yet, so it only rules out pairs whose parity kinds
        // or group types are incompatible.
        for (int qidx = 0; qidx < queryParities.length; qidx++) {
            Parity qParity = queryParities[qidx];
            if (qParity == null) { //query is not tetrahedral stereo center
                continue;
            }

            // ODD and EVEN widen to both values because handedness depends on the neighbour order,
            // which refine checks later.
            Parity[] queryGroup = getParityGroup(qParity);

            for (int tidx = 0; tidx < targetParities.length; tidx++) {

                if (!searchMap.getMap(qidx, tidx)) {
                    continue;
                }
                Parity tParity = targetParities[tidx];
                if (tParity == null) { //target is not tetrahedral stereo center
                    continue;
                }

                Parity[] targetGroup = getParityGroup(tParity);
                boolean stereoMatches = matchingProcessor.isParityGroupMatching(qidx, tidx, queryGroup, targetGroup);
                
                // The group-type check applies only when both sides have enhanced stereo getters.
                if (stereoMatches && matchTable != null) {
                    stereoMatches = matchTable.isMatching(queryStereoGetter.getStereoGroup(qidx).getType(), targetStereoGetter.getStereoGroup(tidx).getType());
                }
                if (!stereoMatches) {
                    searchMap.clearMap(qidx, tidx);
                }
            }
        }
    }

    /**
     * ODD or EVEN gives {ODD, EVEN}; any other parity gives a one-element group of itself.
     */
    private static Parity[] getParityGroup(Parity baseParity) {
        switch (baseParity) {
        case ODD:
        case EVEN:
            return new Parity[] { Parity.ODD, Parity.EVEN };
        }
        return new Parity[] { baseParity };
    }

    /**
     * Parities are taken from the transformed layer but stored by search-internal index through
     * the layer mapper.
     */
    private static Parity[] getParities(MolStack stack, boolean[] isChecked, StructureSearch searcher) {
        int searchedAtomCount = stack.getMolSize(MolStack.LayerName.SEARCH_INTERNAL);
        Parity[] parityList = new Parity[searchedAtomCount];
        MolStack.MolStackMapper trMapper = stack.getMapper(MolStack.LayerName.SEARCH_INTERNAL, MolStack.LayerName.TRANSFORMED);
        Molecule mol = stack.getMol(MolStack.LayerName.TRANSFORMED);
        
        for (int searchIdx = 0; searchIdx < searchedAtomCount; searchIdx++) {

            int molIdx = trMapper.getIdx(searchIdx);
            // Atoms missing from the transformed layer or outside the checked region keep a null
            // entry.
            if (molIdx < 0 || !isChecked[searchIdx]) {
                continue;
            }
            MolAtom atom = mol.getAtom(molIdx);
            int atno = atom.getAtno();
            int lonepairs = calculateLonePairCount(atom, atno);
            // Four means bonds plus implicit hydrogens plus lone pairs; for example, sulfur with
            // three bonds and no implicit H gives 3 + 0 + 1 = 4, and the searcher must also list
            // the atom as a tetrahedral candidate.
            boolean isTetrahedral = atom.getBondCount() + atom.getImplicitHcount() + lonepairs == 4 && searcher.hasTetrahedralCandidate(searchIdx);

            // Nitrogen is taken even when the count is not four; in every case the molecule must
            // report parity type 1.
            if ((isTetrahedral || atno == 7) && mol.getParityType(molIdx) == 1) {
                parityList[searchIdx] = Parity.fromParityInfo(correctWigglyParity(mol.getLocalParity(molIdx), atom), isTetrahedral);
            } else {
                parityList[searchIdx] = Parity.NONE;
            }
            String smarts = atom.getQuerystr();
            if (smarts != null && smarts.indexOf('@') >= 0) {
                // a chirality that a SMARTS expression writes is checked by the SMARTS atom matcher
                parityList[searchIdx] = Parity.NONE;
            }
        }
        return parityList;
    }
    
    /**
     * If wiggly bond parity is present, set it to "any"
     */
    private static int correctWigglyParity(int parityInfo, MolAtom atom) {
        // Only parity info 3 can change: it becomes 4 when getAtomStereo returns 0, and any other
        // value, including 3 with non-zero stereo, passes through unchanged.
        if (parityInfo != 3) {
            return parityInfo;
        }
        
        if (SearchUtil.getAtomStereo(atom, parityInfo) == 0) {
            return 4;
        }
        
        return parityInfo;
    }

    /**
     * Returns the number of lone pairs of a sulfur or phosphorus atom with three bonds, 0 otherwise.
     * @param atom MolAtom to investigate
     * @param atno atomic number of the atom
     * @return 1 for a sulfur or phosphorus atom with three bonds, 0 otherwise
     */    
    protected static int calculateLonePairCount(MolAtom atom, int atno) {
        // For example, phosphorus (15) with three bonds gives 1, while sulfur with four bonds
        // gives 0.
        return (atno == 16 || atno == 15) && atom.getBondCount() == 3 ? 1 : 0;
    }

    /** {@inheritDoc} */
    @Override
    public boolean refine(int queryIdx, SearchMap searchMap) {
        // The return value reports whether any search map entry was cleared.
        if (!hasStereo) {
            return false;
        }
        
        // Both getters exist only when prepareStereo found enhanced labels.
        boolean hasEnhancedGroup = queryStereoGetter != null && targetStereoGetter != null;
        boolean changed = false;
        
        for (int qidx = 0; qidx < queryParities.length; qidx++) {
            if (hasEnhancedGroup) {
                EnhancedStereoGroup.Type qType = queryStereoGetter.getStereoGroup(qidx).getType();
                // Query centres in OR and AND groups are judged together by refineEnhancedGroup
                // and skip the per-atom parity test.
                if (qType == EnhancedStereoGroup.Type.OR || qType == EnhancedStereoGroup.Type.AND) {
                    if (refineEnhancedGroup(qidx, queryIdx, searchMap)) {
                        changed = true;
                    }
                    continue;
                }
            }
            if (queryParities[qidx] == null) {
                continue;
            }
            int[] qNeighbours = searcher.queryData.getNeighbours(qidx);
            // Once the last atom of this centre and its neighbours has just been mapped, an
            // inconsistent target AND group removes the just-mapped atom's current pair rather
            // than the centre's own pairs.
            if (hasEnhancedGroup && Math.max(qidx, maxIndex(qNeighbours)) == queryIdx - 1
                    && !isAndGroupConsistent(qidx, queryIdx - 1, searchMap)) {
                searchMap.clearMap(queryIdx - 1, searcher.idx[queryIdx - 1] - 1);
                changed = true;
                continue;
            }
            // Each centre is tested once, when its highest-indexed neighbour is the atom just
            // mapped; an atom with no neighbours gives -1 and is never tested here.
            if (queryIdx - 1 != maxIndex(qNeighbours)) {
                continue;
            }
            
            for (int tidx = 0; tidx < targetParities.length; tidx++) {
                if (!searchMap.getMap(qidx, tidx) || targetParities[tidx] == null) {
                    continue;
                }
                
                // A pair survives if the parities match as drawn or, when the target centre sits
                // in an AND group, if they match inverted.
                if (!checkParityMatch(qidx, tidx, qNeighbours, searcher.getNeighbours(tidx), searchMap, false)
                        && !(hasEnhancedGroup && targetStereoGetter.getStereoGroup(tidx).getType() == EnhancedStereoGroup.Type.AND
                        && checkParityMatch(qidx, tidx, qNeighbours, searcher.getNeighbours(tidx), searchMap, true))) {
                    searchMap.clearMap(qidx, tidx);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * The centres of a target AND group may be inverted together, never one alone: the query centres outside query OR and
     * AND groups that are mapped, with their neighbours, into the AND group of the target of qidx match all as drawn or all
     * inverted.
     */
    private boolean isAndGroupConsistent(int qidx, int last, ReadOnlySearchMap searchMap) {
        // searcher.idx stores the target index plus one, so an unmapped query atom gives -1, which
        // is below the array length and ends up with a null group from the getter call.
        int target = searcher.idx[qidx] - 1;
        EnhancedStereoGroup group = target < targetParities.length ? targetStereoGetter.getStereoGroup(target) : null;
        if (group == null || group.getType() != EnhancedStereoGroup.Type.AND) {
            return true;
        }
        boolean asDrawn = true;
        boolean inverted = true;
        // All query atoms mapped so far are scanned; only centres whose neighbours are all mapped
        // and whose target shares this AND group are counted.
        for (int q = 0; q <= last; q++) {
            int t = searcher.idx[q] - 1;
            EnhancedStereoGroup.Type qType = queryStereoGetter.getStereoGroup(q).getType();
            int[] qNeighbours = searcher.queryData.getNeighbours(q);
            if (queryParities[q] == null || t >= targetParities.length || targetParities[t] == null
                    || qType == EnhancedStereoGroup.Type.OR || qType == EnhancedStereoGroup.Type.AND
                    || maxIndex(qNeighbours) > last || !group.equals(targetStereoGetter.getStereoGroup(t))) {
                continue;
            }
            asDrawn &= checkParityMatch(q, t, qNeighbours, searcher.getNeighbours(t), searchMap, false);
            inverted &= checkParityMatch(q, t, qNeighbours, searcher.getNeighbours(t), searchMap, true);
        }
        // For example, one centre that matches only as drawn and another that matches only
        // inverted make both flags false, so the group is inconsistent.
        return asDrawn || inverted;
    }

    /**
     * Returns -1 for an empty array.
     */
    private int maxIndex(int[] neighbours) {
        int max = -1;
        for (int elem : neighbours) {
            if (elem > max) {
                max = elem;
            }
        }
        return max;
    }

    private boolean checkParityMatch(int qidx, int tidx, int[] qNeighbours,
            int[] tNeighbours, ReadOnlySearchMap searchMap, boolean inverseMatch) {
        // Query neighbours are turned into their mapped target indices so that the target
        // neighbour list can be put in the same order.
        int[] qNeighboursSearch = new int[qNeighbours.length];
        for (int k = 0; k < qNeighbours.length; k++) {
            qNeighboursSearch[k] = searcher.idx[qNeighbours[k]] - 1;
        }

        int[] tNeighboursOrdered = orderNeighbours(qNeighboursSearch, tidx);
        Parity qParity = queryParities[qidx];
        if (inverseMatch) {
            qParity = qParity.getOpposite();
        }
        Parity tParity = targetParities[tidx];
        
        // When both parities depend on ligand numbering and the two neighbour orders differ in
        // permutation class, the target parity is flipped before comparison.
        if (qParity.isLigandNumberingDependent() && tParity.isLigandNumberingDependent()
                && qNeighbours.length <= 4 && tNeighboursOrdered.length <= 4
                && !checkSameParityClass(qNeighbours, queryStack, tNeighboursOrdered, targetStack) ) {
            tParity = tParity.getOpposite();
        }

        return matchingProcessor.isParityMatching(qidx, tidx, qParity, tParity);
    }

    private int[] orderNeighbours(int[] qNeighboursSearch, int tidx) {
        // With four neighbours the mapped list is used as it stands. Otherwise the mapped
        // neighbours come first and the remaining target neighbours follow in their own order: for
        // example, mapped [5, 2] with target neighbours [2, 7, 5] gives [5, 2, 7].
        if (qNeighboursSearch.length == 4) {
            return qNeighboursSearch;
        }
        IntVector targetNeighbours = new IntVector(searcher.getNeighbours(tidx));
        IntVector res = new IntVector(4);
        for (int neigh : qNeighboursSearch) {
            res.add(neigh);
            targetNeighbours.removeElement(neigh);
        }
        for (int neigh : targetNeighbours.toArray()) {
            res.add(neigh);
        }
        return res.toArray();
    }
    

    
    private boolean refineEnhancedGroup(int qidx, int queryIdx, SearchMap searchMap) {
        int maxQueryIndex = queryIdx - 1;
        // A query atom above the last mapped one is not handled yet.
        if (qidx > maxQueryIndex) {
            return false;
        }

        boolean changed = false;
        EnhancedStereoGroup group = queryStereoGetter.getStereoGroup(qidx);
        int[] members = queryStereoGetter.getStereoGroupMembers(group);
        Arrays.sort(members);
        // Each group is handled only at its highest-indexed member, so it is checked once per
        // refine call.
        int maxIndex = members[members.length - 1];
        if (qidx != maxIndex) {
            return false;
        }
        
        // Group membership is checked as soon as the highest member has just been mapped.
        if (maxIndex == maxQueryIndex && refineGroupMembers(maxQueryIndex, members, searchMap)) {
            changed = true;
        }
        Integer[] allInvolvedAtoms = collectNeighbourSet(members);
        Arrays.sort(allInvolvedAtoms);
        
        // Parities are compared only when the last of the members and their neighbours has just
        // been mapped, so every neighbour needed for ordering is already mapped.
        if (allInvolvedAtoms[allInvolvedAtoms.length - 1] == maxQueryIndex && refineWithNeighbours(maxQueryIndex, members, searchMap)) {
            changed = true;
        }
        return changed;
    }

    private boolean refineWithNeighbours(int maxQueryIndex, int[] members, SearchMap searchMap) {
        int maxTargetIndex = findUniqueTarget(maxQueryIndex, searchMap);
        if (searchMap.getMap(maxQueryIndex, maxTargetIndex)) {
            int[] targetList = mapToTarget(members, searchMap);
            // The group passes if all members match as drawn or all match inverted; a mixed result
            // clears the pair of the just-mapped atom.
            if (!checkNeighbourParities(members, targetList, searchMap, false)
                    && !checkNeighbourParities(members, targetList, searchMap, true)) {
                searchMap.clearMap(maxQueryIndex, maxTargetIndex);
                return true;
            }
        }
        return false;
    }

    /**
     * Members or targets with null parity are skipped; any failing member makes the whole pass
     * fail.
     */
    private boolean checkNeighbourParities(int[] members, int[] targetList, ReadOnlySearchMap searchMap, boolean inverse) {
        for (int j = 0; j < members.length; j++) {
            int qIdx = members[j];
            if (queryParities[qIdx] == null) {
                continue;
            }
            int tIdx = targetList[j];
            if (targetParities[tIdx] == null) {
                continue;
            }
            if (!checkParityMatch(qIdx, tIdx, searcher.queryData.getNeighbours(qIdx), searcher.getNeighbours(tIdx), searchMap, inverse)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * The labelled target atoms that the group maps onto must all lie in one target group; in
     * exact mode that group's members must also all appear among the mapped targets.
     */
    private boolean refineGroupMembers(int cidx, int[] members, SearchMap searchMap) {
        int idx = findUniqueTarget(cidx, searchMap);
        if (searchMap.getMap(cidx, idx)) {
            int[] targetList = mapToTarget(members, searchMap);
            assert targetList[0] != -1;
            IntVector involvedGroupTs = collectLabeledAtoms(targetList);
            if (involvedGroupTs.size() == 0) {
                return false;
            }

            EnhancedStereoGroup firstGroup = targetStereoGetter.getStereoGroup(involvedGroupTs.get(0));
            if (searcher.getSearchOptions().getStereoSearchType() == SearchConstants.STEREO_EXACT && !containsGroupMembers(targetList, firstGroup)) {
                searchMap.clearMap(cidx, idx);
                return true;
            }
            for (int i = 1; i < involvedGroupTs.size(); i++) {
                assert involvedGroupTs.get(i) != -1;
                EnhancedStereoGroup checkedGroup = targetStereoGetter.getStereoGroup(involvedGroupTs.get(i)); 
                if (!checkedGroup.equals(firstGroup)) {
                    searchMap.clearMap(cidx, idx);
                    return true;
                }
            }
        }       
        return false;
    }

    private boolean containsGroupMembers(int[] targetList, EnhancedStereoGroup group) {
        // NONE and ABS groups impose no membership requirement.
        if (group.getType() == EnhancedStereoGroup.Type.NONE || group.getType() == EnhancedStereoGroup.Type.ABS) {
            return true;
        }
        int[] members = targetStereoGetter.getStereoGroupMembers(group);
        for (int member : members) {
            if (!Ints.contains(targetList, member)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Keeps only target atoms whose stereo group type is not NONE, in input order.
     */
    private IntVector collectLabeledAtoms(int[] target) {
        IntVector res = new IntVector(target.length);
        for (int t : target) {
            if (targetStereoGetter.getStereoGroup(t).getType() != EnhancedStereoGroup.Type.NONE) {
                res.add(t);
            }
        }
        return res;
    }

    private int[] mapToTarget(int[] members, ReadOnlySearchMap searchMap) {
        int[] targetList = new int[members.length];
        for (int j = 0; j < targetList.length; j++) {
            targetList[j] = findUniqueTarget(members[j], searchMap);
        }
        return targetList;
    }
    
    /**
     * Returns a target index only when it is the single allowed candidate for the query atom, and
     * -1 when there are none or several: for example, a row allowing only 3 gives 3, while a row
     * allowing 3 and 8 gives -1.
     */
    private int findUniqueTarget(int queryAtom, ReadOnlySearchMap searchMap) {
        int targetAtomCount = targetStack.getMolSize(MolStack.LayerName.SEARCH_INTERNAL);
        int res = -1;
        for (int j = 0; j < targetAtomCount; j++) {
            if (!searchMap.getMap(queryAtom, j)) {
                continue;
            }
            if (res != -1) {
                return -1;
            }
            res = j;
        }
        return res;
    }

    /**
     * Collects the members and all their query neighbours without duplicates; the order follows
     * the HashSet, so callers sort the result.
     */
    private Integer[] collectNeighbourSet(int[] members) {
        HashSet<Integer> res = new HashSet<Integer>();
        for (int member : members) {
            res.add(member);
            int[] neighbours = searcher.queryData.getNeighbours(member);
            for (int neighbour : neighbours) {
                res.add(neighbour);
            }
        }
        return res.toArray(new Integer[res.size()]);
    }
    
    private boolean checkSameParityClass(int[] query, MolStack queryStack,
            int[] target, MolStack targetStack) {
        // Both neighbour lists are converted to transformed-layer indices, because the parity
        // class is decided on the transformed molecules.
        int[] queryIndexes = getTransformedIndexes(query, queryStack, searcher.queryData);
        int[] targetIndexes = getTransformedIndexes(target, targetStack, searcher);
        return MolAtom.isSameParityClass(queryIndexes[0], queryIndexes[1], queryIndexes[2], queryIndexes[3],
                targetIndexes[0], targetIndexes[1], targetIndexes[2], targetIndexes[3]);
    }
    
    /**
     * Unused slots, unmapped atoms and atoms the searcher reports as target hydrogens stay at
     * Integer.MAX_VALUE, so isSameParityClass always receives four indexes.
     */
    private static int[] getTransformedIndexes(int[] atoms, MolStack stack, StructureSearch searcher) {
        assert atoms.length <= 4;
        MolStack.MolStackMapper trMapper = stack.getMapper(MolStack.LayerName.SEARCH_INTERNAL, MolStack.LayerName.TRANSFORMED);
        int[] res = new int[4];
        Arrays.fill(res, Integer.MAX_VALUE);
        for (int j = 0; j < atoms.length; j++) {
            int transformedIdx = trMapper.getIdx(atoms[j]);
            if (transformedIdx != -1 && !searcher.isTargetHydrogen(atoms[j])) {
                res[j] = transformedIdx;
            }
        }
        return res;
    }
    
    private static boolean hasEnhancedStereoLabel(MolStack stack, boolean[] checkedRegion, boolean isEnantiomerSearch, boolean isAbsolute) {
        return EnhancedStereoDataContainer.hasEnhancedStereoLabel(stack, checkedRegion, isEnantiomerSearch, isAbsolute);
    }
    
    private static EnhancedStereoGetter getEnhancedStereoGetter(MolStack stack, boolean[] checkedRegion, boolean[] asymmetry, boolean isEnantiomerSearch, boolean isAbsolute) {
        return new EnhancedStereoDataContainer(stack, checkedRegion, asymmetry, isEnantiomerSearch, isAbsolute);
    }
}
