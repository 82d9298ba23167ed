/*
 * Decides whether polymer and monomer bracket groups of a query and a target match, and maps hit
 * indexes back to the atoms of the molecules the caller supplied. setQuery and setTarget store the
 * molecules and reset their PolymerData, and setSearchOptions must come before transform, which
 * clones a molecule holding polymer sgroups, optionally polymerizes its monomers and marks the
 * data dirty. During the search the comparator calls compareCrossings and checkHit to prune
 * partial mappings using the per-atom sgroup, neighbour and ring tables of both PolymerData
 * objects. Afterwards restoreHitIndexes undoes the keptAtoms indexing and, with monomer
 * transformation, the PolymerizationUtil mapping.
 */
package beldetia.sss.search.bracket;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.sss.SearchConstants;
import beldetia.sss.search.BracketComparator;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import com.google.common.primitives.Ints;

public class PolymerMatcher {

	/**
	 * Shared with both PolymerData objects by setSearchOptions; transform and restoreHitIndexes
	 * dereference it, so it must be set before either runs.
	 */
	SearchOptions searchOptions = null;
	/**
	 * Supplies the conversions between search indexes, original atom indexes and back that every
	 * hit check relies on.
	 */
	private BracketComparator comparator = null;

	private PolymerData targetData = new PolymerData();
	private PolymerData queryData = new PolymerData();

	
	public Molecule getOrigQuery() {
		return queryData.origMolecule;
	}
	
	public Molecule getOrigTarget() {
		return targetData.origMolecule;
	}
	
	

	
	/**
	 * Check whether the two sgroups are ekvivalent regarding a search
	 */
	public static boolean  areMatching(Sgroup sgroup, Sgroup sgroup1, MolSearchOptions cmpOptions) {
		
		// Only a duplicate search is strict: then a zero subtype or connectivity in the first
		// sgroup no longer acts as a wildcard and type 11 no longer accepts types 2 and 3.
		boolean strict = (cmpOptions.getSearchType() == SearchConstants.DUPLICATE);
		
		boolean matches = true;
		
		matches &= compareTypes(sgroup, sgroup1, strict);
		
		// Each check is ANDed in, so one failure makes the result false; a first sgroup with
		// subtype 0 matches any subtype of the second in a non-strict search.
		matches &= (sgroup.getSubType() == 0 && !strict || sgroup.getSubType() == sgroup1.getSubType());		
		matches &= (sgroup.getConnectivity() == 0 && !strict || sgroup.getConnectivity() == sgroup1.getConnectivity());
		// Flipping is compared only when connectivity is compared, so a non-strict first sgroup
		// with connectivity 0 skips both checks.
		matches &= (sgroup.getConnectivity() == 0 && !strict || 
				PolymerUtil.getFlipping(sgroup) == PolymerUtil.getFlipping(sgroup1));

		// With copolymer matching, a second sgroup nested in a polymer sgroup only matches a first
		// sgroup that is nested in one too; the reverse is allowed.
		if(cmpOptions.isCopolymerMatching())
			matches &= (!isParentPolymer(sgroup1)  || isParentPolymer(sgroup));
	
		matches &= compareSRUs(sgroup, sgroup1);
		return matches;
	}

	
	private static boolean compareTypes(Sgroup sgroup, Sgroup sgroup1, boolean strict) {
		int typeA = sgroup.getType();
		int typeB = sgroup1.getType();
		boolean same = typeA == typeB;
		
		// The relation is one-way: type 11 against 2 or 3 matches when not strict, but 2 or 3
		// against 11 does not.
		if(typeA == 11 && !strict)
			same |= ( typeB == 2 || typeB == 3);
		return same;
	}
	
	
	/**
	 * Compare SRU flags.
	 */
	private static boolean compareSRUs(Sgroup sgroup, Sgroup sgroup1) {

		// Sgroups other than repeating units carry no ladder flag, so the check passes for them.
		if (!(sgroup instanceof RepeatingUnitSgroup) || !(sgroup1 instanceof RepeatingUnitSgroup)) 
			return true;
		
		RepeatingUnitSgroup ru1 = (RepeatingUnitSgroup)sgroup;
		RepeatingUnitSgroup ru2 = (RepeatingUnitSgroup)sgroup1;
		
		// Connectivity 0 on the first unit acts as a wildcard for the ladder flag.
		return ru1.getConnectivity() == 0 || ru1.containsLadderTypePolymer() == ru2.containsLadderTypePolymer(); 
	}



	
	/**
	 * Create virtual molecule representation for 
	 * Polymers/Monomers if fingerPrint case
	 */

	public Molecule transform(boolean query) {
		
		PolymerData data = (query) ? queryData : targetData;
		// A dirty data set was already transformed, so the cached clone is returned and the
		// molecule is never transformed twice.
		if (data.dirty) {
			return data.molecule;
		}
		
		Molecule molecule = data.molecule;
		
		// Molecules without polymer sgroups are returned as they are and stay non-dirty, which
		// makes the hit checks and restoreHitIndexes pass them through unchanged.
		if (!PolymerUtil.hasPolymerSgroup(molecule)) {
			return data.molecule;
		}

		PolymerizationUtil util = new PolymerizationUtil();

		// The uncloned molecule is kept as origMolecule so getMap and restoreHitIndexes can
		// translate back to its atom numbering.
		data.origMolecule = molecule;
		data.molecule = molecule.cloneMolecule();

		if (searchOptions.areMonomersTransformed()) {
			util.polymerize(data.molecule);
		}
		
		// The per-atom tables are built after polymerization, so they index the transformed clone.
		data.initData();
		data.polymerUtil = util;
		data.dirty = true;
		
		return data.molecule;
	}
	


	/**
	 * True only when the sgroup's direct parent exists and is itself a polymer sgroup.
	 */
	static boolean isParentPolymer(Sgroup sg) {
		Sgroup parent = sg.getParentSgroup();
		if (parent == null || !PolymerUtil.isPolymerSgroup(parent)) {
			return false;
		}
		return true;
	}
	
	
	/**
	 * Sets the bracket comparator whose atom maps the hit checks use.
	 *
	 * @param comparator the comparator of the search
	 */
	public void setComparator(BracketComparator comparator) {
		this.comparator = comparator;
	}

	public void setSearchOptions(SearchOptions searchOptions) {
		this.searchOptions = searchOptions;
		queryData.searchOptions = searchOptions;
		targetData.searchOptions = searchOptions;
	}
	

	/**
	 * Set the query molecule.
	 *
	 * @param mQuery query molecule
	 */
	
	public void setQuery(Molecule mQuery) {
		queryData.molecule = mQuery;
		queryData.origMolecule = mQuery;
		// Resetting clears any earlier transformation, so the next transform call works on this
		// molecule.
		queryData.reset();
	}
	
	/**
	 * Set the target molecule.
	 *
	 * @param mTarget target molecule
	 */
	public void setTarget(Molecule mTarget) {
		targetData.molecule = mTarget;
		targetData.origMolecule = mTarget;
		targetData.reset();
	}
	
	/**
	 * Transforms hit indexes array of virtually conjugated search
	 * to match the real atom numbering of query. 
	 *
	 * @param preRetArr hit indexes
	 * @return transformed result
	 */
	public int[] restoreHitIndexes(int[] preRetArr) {
	    // With neither side transformed, the search indexes already are the caller's atom indexes.
	    if (!queryData.dirty && !targetData.dirty) {
	      return preRetArr;
	    }

	    int[] retArr;
	    int fill = SearchConstants.HIT_UNMAPABLE;

	    // The result length is the query's atom count before transformation: the mapped original
	    // count with monomer transformation, else the original molecule's atom count.
	    int queryAtoms = preRetArr.length;

	    if (queryData.dirty) {
	      queryAtoms = searchOptions.areMonomersTransformed() ? queryData.polymerUtil.getMap(queryData.origMolecule) .length : queryData.origMolecule.getAtomCount();
	    }

	    retArr = ArrayTools.createArray(queryAtoms, fill);

	    // An untransformed side gets an identity keptAtoms array so the loop below can treat both
	    // sides alike.
	    if (!queryData.dirty) {
	      queryData.keptAtoms = getRangeTill(queryData.molecule.getAtomCount());
	    }
	    if (!targetData.dirty) {
	      targetData.keptAtoms = getRangeTill(targetData.molecule.getAtomCount());
	    }

	    for (int i = 0; i < preRetArr.length; i++) {
	      int index = queryData.keptAtoms[i];
	      // A target index t is stored as t when mapped and as -t-1 in its negative form; values
	      // below -keptAtoms.length mark a non-fully covering endgroup and are copied unchanged.
	      // For example -3 means target index 2, and with keptAtoms[2] = 5 it becomes -5-1 = -6.
	      if (preRetArr[i] < -targetData.keptAtoms.length) {
	        // non-fully covering endgroup
	        retArr[index] = preRetArr[i];
	      } else {
	        retArr[index] =  (preRetArr[i] >= 0) ? targetData.keptAtoms[preRetArr[i]] : -targetData.keptAtoms[-preRetArr[i] - 1] - 1;
	      }
	    }

	    // The second pass applies the PolymerizationUtil maps so indexes also skip the star atoms
	    // and removed atoms of the polymerized clones.
	    if (searchOptions.areMonomersTransformed()) {
	      fill = SearchConstants.HIT_UNMAPABLE;
	      queryAtoms = queryData.dirty ? queryData.polymerUtil.getOrigAtomNum() : queryAtoms;
	      int[] origArr = ArrayTools.createArray(queryAtoms, fill);

	      int[] queryMap = queryData.dirty ? queryData.polymerUtil .getMap(queryData.origMolecule) : getRangeTill(queryAtoms);
	      int[] targetMap = targetData.dirty ? targetData.polymerUtil  .getMap(targetData.origMolecule) : getRangeTill(targetData.origMolecule  .getAtomCount());

	      for (int i = 0; i < retArr.length; i++) {
	        // Query atoms whose map entry is below -1 have no original atom and are left out.
	        if (queryMap[i] >= -1) {
	          int val = -1;
	          if (retArr[i] >= -targetMap.length) {
	            // The same negative encoding is kept here: -k-1 becomes -targetMap[k]-1.
	            val = (retArr[i] >= 0) ? targetMap[retArr[i]] : -targetMap[-retArr[i] - 1] - 1;
	          } else {
	            // non-fully covering endgroup
	            val = retArr[i];
	          }
	          origArr[queryMap[i]] = val;
	        }
	      }
	      retArr = origArr;
	    }
	    return retArr;
	  }
	
	
	/**
	 * Returns the identity array 0..n-1, used where a side needs no index translation.
	 */
	private static int[] getRangeTill(int n) {
	    int[] arr = new int[n];
	    for (int i = 0; i < arr.length; i++) {
	      arr[i] = i;
	    }
	    return arr;
	}
	
	
	
	//////////////////////////////////////////////////////////////////////////
	// 
	// 
	//   Methods for the hitchecking 
	// 
	//   compareCrossings#(), compareEndGrExistence#(), checkHit#()
	// 
	//     
	//////////////////////////////////////////////////////////////////////
	
	public boolean compareCrossings(int qi, int ti) {
		if (!queryData.dirty) {
			return true;
		}

		if (!targetData.dirty) {
			return false;
		}
		
		int pti = targetData.keptAtoms[ti];
		int pqi = queryData.keptAtoms[qi];
		int[] queryInner = queryData.innerNeighbours[pqi];
		int[] targetInner = targetData.innerNeighbours[pti];
	
		
		// When both atoms belong to sgroups, a query sgroup with its loop flag set rejects a
		// target atom in a valid sgroup, while phase-shifted matching accepts a pair whose query
		// sgroup has no polymer parent and is valid or has connectivity 0.
		if(targetData.atomSgroupData[pti] != null && targetData.atomSgroupData[pti].length > 0
				&& queryData.atomSgroupData[pqi] != null && queryData.atomSgroupData[pqi].length > 0) {
			Sgroup sgroup = queryData.molecule.getSgroup(queryData.atomSgroupData[pqi][0]);
			if(targetData.isSgroupValid(targetData.atomSgroupData[pti][0]) 
					&& queryData.sgroupLoopFlags != null && queryData.sgroupLoopFlags[queryData.atomSgroupData[pqi][0]]) {
				return false;
			} 
			else if(targetData.isSgroupValid(targetData.atomSgroupData[pti][0]) && !isParentPolymer(sgroup)
					&& searchOptions.isPhaseShiftedMatching() 
					&& (queryData.isSgroupValid(queryData.atomSgroupData[pqi][0]) 
							|| (sgroup.getConnectivity() == 0))) {
				return true;
			}
		}
		
		
		if(queryInner == null)
			return true;
		if(targetInner == null)
			return false;
		
		// Otherwise the target atom needs at least as many inner neighbours as the query atom; a
		// query atom with none accepts any target.
		return queryInner.length <= targetInner.length;
		
	}

	public boolean compareEndGrExistence(int ti, int qi) {
		return true;
	}
	
	
	/**
	 * parr holds, for each mapped query search index, the target search index plus one; pi is the
	 * number of mapped query atoms, so the newest pair is query pi-1 and target parr[pi-1]-1.
	 */
	public boolean checkHit(int[] parr, int pi) {
		
	    if (!queryData.dirty) {
	        return true;
	      }

	      if (!targetData.dirty) {
	        return false;
	      }
	      
	    if (!checkNeighbours(parr, pi)) {
	      return false;
	    }

	    if (!checkConnectedAtoms(parr, pi)) {
	      return false;
	    }

	    return true;
	}
	
	
	/**
	 * When the query atom is an end of an sgroup with exactly four end types, its partner end of
	 * the same type is found; if that partner is already mapped, the two target atoms must also
	 * have equal end types in the target sgroup.
	 */
	private boolean checkNeighbours(int[] parr, int pi) {

	    int last_qi = pi - 1;
	    int last_ti = parr[last_qi] - 1;

	    int pqi = toPolymerIndex(last_qi, true);
	    int pti = toPolymerIndex(last_ti, false);

	    if (pqi == -1 || pti == -1) {
	      return true;
	    }

	    if (queryData.atomSgroupData[pqi] == null || queryData.atomSgroupData[pqi].length == 0) {
	      return true;
	    }

	    int q_sg = queryData.atomSgroupData[pqi][0];
	    if (queryData.sgroupEndTypes[q_sg].size() != 4) {
	      return true;
	    }

	    int endInd = queryData.sgroupAtoms[q_sg].indexOf(pqi);
	    if (endInd == -1) {
	      return true;
	    }

	    int partnerInd = -1;
	    int type = queryData.sgroupEndTypes[q_sg].get(endInd);
	    for (int j = 0; j < queryData.sgroupEndTypes[q_sg].size(); j++) {
	      if (j != endInd && queryData.sgroupEndTypes[q_sg].get(j) == type) {
	        partnerInd = j;
	        break;
	      }
	    }

	    // partnerAtom is a polymer index; atomIndexMap turns it into a molecule index before
	    // asking the comparator for its search position.
	    int partnerAtom = queryData.sgroupAtoms[q_sg].get(partnerInd);

	    // using molecule indices
	    int neIndex = comparator.getSearchIndOfAtom(queryData.atomIndexMap[partnerAtom], true);

	    // A partner with a later search index is not mapped yet, so the check is left for a later
	    // step.
	    if (neIndex > last_qi) {
	      return true;
	    }

	    // check if partner end atom is mapped
	    int partnerTI = toPolymerIndex(parr[neIndex] - 1, false);

	    int t_sg = targetData.atomSgroupData[pti][0];
	    int targetOriginalMappedIndex = targetData.sgroupAtoms[t_sg]
	        .indexOf(pti);
	    int targetOriginalPartnerIndex = targetData.sgroupAtoms[t_sg]
	        .indexOf(partnerTI);

	    // Both target atoms must be ends of the same target sgroup, else the pair is rejected.
	    if (targetOriginalMappedIndex == -1 || targetOriginalPartnerIndex == -1) {
	      return false;
	    }

	    int targetType = targetData.sgroupEndTypes[t_sg].get(targetOriginalMappedIndex);
	    int targetPartnerType = targetData.sgroupEndTypes[t_sg].get(targetOriginalPartnerIndex);

	    return targetType == targetPartnerType;
	}
	

	/**
	 * Chains comparator, keptAtoms and the PolymerizationUtil map, so it needs a transformed side
	 * with a polymerizer; -1 means the search atom has no original atom.
	 */
	public int searchInd2OrigInd(int searchIndex, boolean isQuery) {
		int origind = isQuery ? comparator.getOrigQueryAtom(searchIndex) : comparator.getOrigTargetAtom(searchIndex);
		if (origind == -1) {
			return -1;
		}

		if (isQuery) {
			return queryData.polymerUtil.getMap(queryData.origMolecule)[queryData.keptAtoms[origind]];
		} else {
			return targetData.polymerUtil.getMap(targetData.origMolecule)[targetData.keptAtoms[origind]];
		}
	}
	
	/**
	 * Converts a search index to the index used by the PolymerData tables, or -1 when the
	 * comparator has no original atom for it.
	 */
	private int toPolymerIndex(int indexHit, boolean isQuery) {
		int origind = isQuery ? comparator.getOrigQueryAtom(indexHit) : comparator.getOrigTargetAtom(indexHit);
		if (origind == -1) {
			return -1;
		}

		return isQuery ? queryData.keptAtoms[origind] : targetData.keptAtoms[origind];
	}
	

	private boolean checkConnectedAtoms(int[] parr, int pi) {

	    if (!checkCrossingBonds(parr, pi)) {
	      return false;
	    }

	    // A query without ring neighbour data accepts any target, while a query with it rejects a
	    // target without it.
	    if (queryData.ringNeighbours == null) {
	      return true;
	    } else if (targetData.ringNeighbours == null) {
	      return false;
	    }

	    int last_qindex = pi - 1;
	    int last_tindex = parr[last_qindex] - 1;

	    int pqi = toPolymerIndex(last_qindex, true);
	    int pti = toPolymerIndex(last_tindex, false);

	    if (pqi == -1 || pti == -1)
	      return true;

	    int[] rn_query = queryData.ringNeighbours[pqi];
	    int[] rn_target = targetData.ringNeighbours[pti];

	    if (rn_query == null) {
	      return true;
	    } else if (rn_target == null) {
	      return false;
	    }

	    if (rn_target.length < rn_query.length) {
	      return false;
	    }

	    // Each ring neighbour of the query atom that is already mapped must map to one of the
	    // target atom's ring neighbours; unmapped ones are skipped. The target list must also be
	    // at least as long as the query list.
	    for (int i = 0; i < rn_query.length; i++) {

	      int query_index = rn_query[i];
	      int new_query_index = comparator.getSearchIndOfAtom(
	          queryData.atomIndexMap[query_index], true);

	      // Neighbours at or after the newest query position have no mapping yet in parr.
	      if (new_query_index == -1 || new_query_index >= last_qindex) {
	        continue;
	      }

	      int polymer_target_index = parr[new_query_index] - 1;
	      int ti2 = toPolymerIndex(polymer_target_index, false);

	      if (ti2 == -1) {
	        continue;
	      }
	      if (!Ints.contains(rn_target, ti2)) {
	        return false;
	      }
	    }
	    return true;
	}
	
	
	/**
	 * Finds the target atom's partner across a crossing bond in the transformed molecule and, when
	 * that partner is already mapped, requires the matching query atoms to be bonded or both to
	 * have inner neighbours in an invalid query sgroup.
	 */
	private boolean checkCrossingBonds(int[] parr, int pi) {
	    int pti = parr[pi - 1] - 1;
	    int pqi = pi - 1;

	    pti = toPolymerIndex(pti, false);
	    pqi = toPolymerIndex(pqi, true);

	    if (pti == -1 || pqi == -1) {
	      return true;
	    }

	    if (targetData.innerNeighbours == null
	        || targetData.innerNeighbours[pti] == null
	        || targetData.innerNeighbours[pti].length == 0) {
	      return true;
	    }

	    if (targetData.atomSgroupData[pti] == null
	        || targetData.atomSgroupData[pti].length == 0) {
	      return true;
	    }

	    if (queryData.atomSgroupData[pqi] == null
	        || queryData.atomSgroupData[pqi].length == 0) {
	      return true;
	    }
	    
	    int sg_t = targetData.atomSgroupData[pti][0];

	    if(!targetData.isSgroupValid(sg_t))
	    	return true;
	    
	    int ubAtom_t = findUnmatchedNeighbour(pti,targetData.sgroupAtoms[sg_t], false);
	    if (ubAtom_t == -1)		// no crossing bond partner
	    	return true;
	    int ubAtom_t_search_index = comparator.getSearchIndOfAtom(targetData.atomIndexMap[ubAtom_t], false);

	    // pi serves as a not-found marker, since the search only covers mapped positions 0..pi-1.
	    int crossingBondPartner = pi;
	    
	    for(int i = 0;i < pi;i ++)
	    	if(parr[i] - 1 == ubAtom_t_search_index) {
	    		crossingBondPartner = i;
	    		break;
	    	}

	    if(crossingBondPartner == pi)		// partner not mapped yet 
	    	return true;

	    int orig_qi_partner = comparator.getOrigQueryAtom(crossingBondPartner);
	    if (orig_qi_partner == -1)
	      return true;

	    int polymer_qi_partner = queryData.keptAtoms[orig_qi_partner];

	    int querySpAt = queryData.atomIndexMap[pqi];
	    MolAtom querySpatom = queryData.molecule.getAtom(querySpAt);
	    MolAtom queryPartner = queryData.molecule.getAtom(orig_qi_partner);
	    // A direct bond in the query mirrors the target's crossing bond, so the pair is accepted.
	    if(querySpatom.isBoundTo(queryPartner)) {
	    	return true;
	    }
	    
	    int sg_q = queryData.atomSgroupData[pqi][0];
	    if(queryData.isSgroupValid(sg_q) ||  
	    		(queryData.innerNeighbours[pqi] == null || queryData.innerNeighbours[polymer_qi_partner] == null)
	    		|| (queryData.innerNeighbours[pqi].length <= 0 || queryData.innerNeighbours[polymer_qi_partner].length <= 0)) {
	    	return false;
	    }
	    
	    return true;
	    
	}
	
	
	
	/**
	 * With exactly two atoms in the list the other one is returned without checking bonds;
	 * otherwise the first atom bonded to spAtom in the transformed molecule but not in the
	 * original molecule is returned, or -1.
	 */
	private int findUnmatchedNeighbour(int spAtom, IntVector neighbours, boolean isQuery) {

		if(neighbours.size() == 2) {
			return neighbours.get(0) == spAtom ? neighbours.get(1) : neighbours.get(0);
		}
		
		int[] atomIndexMap = isQuery ? queryData.atomIndexMap : targetData.atomIndexMap;
		Molecule boundMolecule = isQuery ? queryData.molecule : targetData.molecule;
		Molecule otherMolecule = isQuery ? queryData.origMolecule : targetData.origMolecule;
		int spAt = atomIndexMap[spAtom];
		for(int i = 0;i < neighbours.size();i ++) {
			int neighbourAt = neighbours.get(i);
			if(neighbourAt == spAtom) {		// do not bother with the sp atom itself 
				continue;
			}
			int nat = atomIndexMap[neighbourAt];
			if(boundMolecule.getAtom(spAt).isBoundTo(boundMolecule.getAtom(nat))
					&& !otherMolecule.getAtom(spAtom).isBoundTo(otherMolecule.getAtom(neighbourAt))) {
				return neighbourAt;
			}
		}
		return -1;
	}
	
	
	//////////////////////////////////////////////////////////////////////////
	// 
	// 
	//   Predefined SearchOptions for polymer representation
	// 
	// 
	// 
	//     
	//     
	//////////////////////////////////////////////////////////////////////////

	/**
	 * Set the search options used for the fingerprint representation.
	 */
	public void setFingerprintOptions() {
		// Substructure search with polymer matching and monomer transformation, but without
		// endgroup matching.
		SearchOptions opts = new SearchOptions(SearchConstants.SUBSTRUCTURE);
		opts.setPolymerMatching(true);
		opts.setEndgroupMatching(false);
		opts.setMonomerTransform(true);
		setSearchOptions(opts);
	}

	/**
	 * Generate pseudo generic representation of the supplied molecule.
	 */
	public static Molecule getGeneralRepresentation(Molecule mol) {
		// Molecules without polymer sgroups are returned uncloned; otherwise a clone is
		// transformed as a query, so the caller's molecule is left untouched.
		if(!PolymerUtil.hasPolymerSgroup(mol)) 
			return mol;
		Molecule mstruc = mol.cloneMolecule();
		PolymerMatcher pm = new PolymerMatcher();
		pm.setQuery(mstruc);
		pm.setFingerprintOptions();
		return pm.transform(true);
	}
	
	
}
