/*
 * Matches query atoms written as SMARTS against target atoms. prepareSMARTSTrees parses each query
 * atom's SMARTS string into a node tree. analyseTrees walks those trees to flag which target
 * properties must be computed beforehand. During matching, evaluateSmartsAtomTree tests one tree
 * against one target atom, reading arrays held by the StructureSearch objects. Recursive
 * expressions run a separate substructure search, and its hit atoms are cached per expression
 * string in bitSetCache. Chirality nodes compare stereo parities after putting query and target
 * neighbour orders into the same parity class.
 */
package beldetia.sss.search;

import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParser;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParserTreeConstants;
import beldetia.sss.SearchConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.StereoConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.BitSet;
import java.util.HashMap;

class SmartsAtomMatcher implements SmartsAtomTreeParserTreeConstants,
	SearchConstants, StereoConstants {

    /**
     * Tells whether the given atom is matched by a recursive SMARTS expression.
     * The hit atoms of each expression are cached in the search object.
     *
     * @param search    search object holding the target
     * @param queryAtom atom index in <code>search</code>
     * @param jjSmarts  the recursive SMARTS expression
     */
    static boolean isRecursiveMatching(StructureSearch search, int queryAtom, String jjSmarts)
	    throws SearchException {

	// A cached BitSet for the same expression string skips the substructure search. On the first
	// call the map is created empty, so no lookup is needed then.
	boolean needSearch = true;
	BitSet bitSet = null;

	if (search.bitSetCache == null) {
	    // init cache
	    search.bitSetCache = new HashMap<String, BitSet>();
	} else {
	    bitSet = search.bitSetCache.get(jjSmarts);
	    if (bitSet != null) {
		needSearch = false;
	    }
	}

	if (needSearch) {
	    // These options make the search keep query atom order and collect distinct hits for the
	    // first query atom, so collectHitAtoms(0) marks every target atom that the expression's
	    // first atom can sit on.
	    final MolSearchOptions sso = new MolSearchOptions(SearchConstants.SUBSTRUCTURE);
	    sso.setOrderSensitiveSearch(true);
	    sso.setDistinctFirstAtomMatching(true);
	    sso.setKeepQueryOrder(true);
	    sso.setVerbose(search.getSearchOptions().isVerbose());
	    final BaseMolSearch bms = new BaseMolSearch(sso);

	    bms.setTarget(search.getTarget());
	    final Molecule mol = readMolecule(jjSmarts);
	    mol.aromatize(2);
	    bms.setQuery(mol);

	    // Bits past the target atom count stand for implicit hydrogens. Bit (atomCount + i) is set
	    // when an implicit H of original atom i matches.
	    bitSet = bms.collectHitAtoms(0);
	    search.bitSetCache.put(jjSmarts, bitSet);
	}

	// An original index of -1 marks a hydrogen absent from the original molecule. Its single
	// neighbour is read at its first bond offset. Example: with 10 target atoms and a neighbour at
	// original index 3, bit 13 is tested.
	if (-1 == search.origAtomIndexes[queryAtom]) {
	    // hydrogen atom in original mol -> check implicit H of conentric atom
	    int neighbourAtom = search.bondToAtoms[search.bondOffsets[queryAtom]];
	    int numberOfTargetAtoms = search.getTarget().getAtomCount();
	    return bitSet.get(search.origAtomIndexes[neighbourAtom] + numberOfTargetAtoms);
	}
	return bitSet.get(search.origAtomIndexes[queryAtom]);
    }

    private static Molecule readMolecule(String jjSmarts) throws SearchException {
	try {
	    // The SMARTS text is turned into bytes with the platform default charset and read in the
	    // "smarts" format.
	    final MolInputStream is = new MolInputStream(new ByteArrayInputStream(jjSmarts.getBytes()), "smarts");
	    final MolImporter mi = new MolImporter(is);
	    // The finally block closes the importer even when read throws. Format and I/O errors are
	    // rethrown as SearchException with the cause kept.
	    try {
		mi.setQueryMode(true);
		return mi.read();
	    } finally {
		mi.close();
	    }
	} catch (MolFormatException ex) {
	    throw new SearchException(ex.toString(), ex);
	} catch (IOException ex) {
	    throw new SearchException(ex.toString(), ex);
	}
    }

    /**
     * Create the tree representations of all SMARTS atom queries.
     */
    static void prepareSMARTSTrees(StructureSearch search) throws ParseException {
	// A fresh parser is made for each query string. The tree array is allocated only when at least
	// one non-excluded atom has a query string, so it stays null otherwise.
	SmartsAtomTreeParser parser = null;
	for (int i = 0; i < search.atomCount(); ++i) {
	    if (search.atoms[i] != null) {
		final String queryString = search.atoms[i].getQuerystr();
		if (queryString != null && !search.isExcluded(i)) {
		    if (search.smartsAtomTrees == null) {
			search.smartsAtomTrees = new SimpleNode[search.atomCount()];
		    }
		    final StringReader r = new StringReader(queryString);
		    parser = new SmartsAtomTreeParser(r);
		    search.smartsAtomTrees[i] = parser.parseSmartsAtomExpression();
		}
	    }
	}
    }

    /**
     * Collects into the indicator the properties needed by the SMARTS atom trees.
     */
    public static void analyseTrees(StructureSearch search, InitializationIndicator indicator) {
	// Null here means no atom had a SMARTS query, so there is nothing to collect.
	if (search.smartsAtomTrees == null) {
	    return;
	}

	// Each atom with a tree merges its needs into the shared indicator and turns on attribute
	// checking for the search.
	for (int i = 0; i < search.atomCount(); ++i) {
	    if (search.smartsAtomTrees[i] != null) {
		collectInitializationIndicator(search.smartsAtomTrees[i], indicator);
		search.attributeCheckNeeded = true;
	    }
	}
    }

    /**
     * Tells whether matching the query and the target structure requires certain
     * properties like aromaticity, total hydrogen count, etc.
     */
    private static void collectInitializationIndicator(SimpleNode node,
		InitializationIndicator indicator) {
	switch (node.getId()) {
	    case 6: // atom
		// A letter symbol needs aromaticity because its case picks aromatic (lowercase) or
		// aliphatic (uppercase) matching. "#n" and "*" start with no letter, so they do not need
		// it.
		char ch = node.getValue().charAt(0);
		if (Character.isLowerCase(ch) || Character.isUpperCase(ch)) {
		    indicator.isAromaticityNeeded = true;
		}
		if (node.getValue().equals("#1") || node.getValue().equals("H")) {
		    indicator.isAllHydrogensNeeded = true;
		}
		break;
	    case 5: // atom property
		switch (node.getValue().charAt(0)) {
		    case 'a':
		    case 'A':
			indicator.isAromaticityNeeded = true;
			break;
		    case 'H':
			indicator.isHydrogenCountNeeded = true;
			break;
		    case 'D':
			indicator.isExplicitConnectionsNeeded = true;
			break;
		    case 'x':
			indicator.isRingBondCountNeeded = true;
			indicator.isRingMembershipNeeded = true;
			break;
		    case 'X':
			indicator.isConnectionNeeded = true;
			break;
		    case 'R':
			// A bare "R" or "R0" only asks whether the atom is in a ring. "R2" and similar forms
			// need ring counts.
			if (node.getValue().length() == 1 || "R0".equals(node.getValue())) {
			    indicator.isRingMembershipNeeded = true;
			} else {
			    indicator.isRingCountNeeded = true;
			}
			break;
		    case 'r':
			// A bare "r" is ring membership. "r6" and similar forms need ring sizes.
			if (node.getValue().length() == 1) {
			    indicator.isRingMembershipNeeded = true;
			} else {
			    indicator.isRingSizeNeeded = true;
			}
			break;
		    case 'v':
			indicator.isValenceNeeded = true;
			break;
		}
		break;
	    case 9: // mapped atom
		indicator.isMapNeeded = true;
		break;
	    case 7: // chirality
		String value = node.getValue();
		// Unsupported forms only print a warning. The chirality flag is still set, and evaluation
		// later accepts them unchecked.
		if (!value.equals("@")
			    && !value.equals("@@")
			    && !value.equals("@?")
			    && !value.equals("@@?")) {
		    System.err.println("Warning: unsupported chiral specification:" + node.getValue());
		    System.err.println("Will always be accepted.");
		}
		indicator.isChiralityNeeded = true;
		break;
	    case 8: // recursive query
		if (containsHydrogenReference(node.getValue())) {
		    indicator.isAllHydrogensNeeded = true;
		}
		break;
	}

	// Children are visited under every node type, so needs inside AND, OR, negation and nested
	// nodes are all collected.
	for (int i = 0; i < node.jjtGetNumChildren(); ++i) {
	    collectInitializationIndicator((SimpleNode) node.jjtGetChild(i), indicator);
	}
    }

    /**
     * A quick check whether a SMARTS string may refer to hydrogen atoms.
     */
    static boolean containsHydrogenReference(String smarts) {
	if (smarts.indexOf("[H") != -1) {
	    return true;
	}

	// "#1" not followed by another digit refers to hydrogen
	for (int ix = smarts.indexOf("#1"); ix != -1; ix = smarts.indexOf("#1", ix + 2)) {
	    if (ix + 2 == smarts.length() || !Character.isDigit(smarts.charAt(ix + 2))) {
		return true;
	    }
	}

	return false;
    }

    /**
     * Returns whether target atom tAt in ts satisfies node pn for query atom qAt in search. It
     * recurses through logical nodes. As side effects it may clear ts.isotopeWildcard or set
     * ts.chiralityDeferred.
     */
    public static boolean evaluateSmartsAtomTree(StructureSearch search, SimpleNode pn, int qAt,
		StructureSearch ts, int tAt) throws SearchException {

	long l;
	int k, t, i;
	int matchingMass = 0;

	switch (pn.getId()) {
	    case 6: // atom
		t = 0;

		if (pn.getValue().equals("*")) {
		    // The wildcard accepts any target atom that is not a target hydrogen.
		    return !ts.isTargetHydrogen(tAt);
		}

		if (pn.getValue().charAt(0) == '#') {
		    t = Integer.parseInt(pn.getValue().substring(1));
		} else {
		    // Lowercase symbols require aromaticity flag 1 and uppercase ones flag 2, the same
		    // codes used for "a" and "A" below. Example: "c" rejects an atom whose flag is 2.
		    i = Character.isLowerCase(pn.getValue().charAt(0))
				? 1 : 2;

		    if (ts.aromaticityFlags[tAt] != i) {
			return false;
		    }

		    t = PeriodicSystem.getAtomicNumber(pn.getValue());
		}

		// A zero atomic number returns at once, skipping the isotope checks below.
		if (t == 0) {
		    return (ts.searchGraph.getAtno(tAt) == 131);
		}

		if (ts.searchGraph.getAtno(tAt) != t) {
		    return false;
		}

		l = ts.searchOptions.getIsotopeMatching();

		// In isotope matching mode 1, a bare element whose AND node has no mass-number sibling
		// rejects target atoms that carry a mass number.
		if (l == 1
			    && hasNotIsotopeSibling(pn)
			    && ts.searchGraph.getMassno(tAt) != 0) {
		    return false;
		}

		// A successful element match that is not directly under a negation clears the isotope
		// wildcard on ts.
		if (!negated(pn)) {
		    ts.isotopeWildcard = false;
		}

		break;

	    case 5: // atom property
		l = pn.getValue().charAt(0);

		switch ((int) l) {
		    case 'H':
			// A bare "H" means exactly one hydrogen, and "H2" means two. The same default of 1
			// applies to X, D and v.
			if (pn.getValue().length() == 1) {
			    t = 1;
			} else {
			    t = Integer.parseInt(pn.getValue().substring(1));
			}
			return ts.hydrogenCounts[tAt] == t;

		    case 'X':
			if (pn.getValue().length() == 1) {
			    t = 1;
			} else {
			    t = Integer.parseInt(pn.getValue().substring(1));
			}
			return t == ts.connectionCounts[tAt];

		    case 'R':
			// Atoms without an original index count as non-ring atoms: they fail "R" and pass
			// "R0".
			if (pn.getValue().length() == 1) { // membership
			    k = ts.origAtomIndexes[tAt];

			    if (-1 == k) {
				return false;
			    }

			    return ts.ringClassifier.isRingAtom(k);
			} else if ("R0".equals(pn.getValue())) {
			    k = ts.origAtomIndexes[tAt];

			    if (-1 == k) {
				return true;
			    }

			    return !ts.ringClassifier.isRingAtom(k);
			}

			t = Integer.parseInt(pn.getValue().substring(1));
			return ts.ringCountQueries[tAt] == t;

		    case '+':
		    case '-':
			// The sign gives the base. Repeated signs multiply by the length, and a trailing
			// number multiplies by its value. Example: "--" gives -2 and "+3" gives 3.
			t = (l == '-') ? -1 : 1;

			if (ts.searchOptions.getChargeMatching() == SearchConstants.CHARGE_MATCHING_IGNORE) {
			    // When charges are ignored, the node returns true plainly and false under a
			    // negation, so after the negation flips it the charge test passes either way.
			    return !negated(pn);
			}

			if (pn.getValue().length() != 1) {
			    if ("+-".indexOf(pn.getValue().charAt(1)) != -1) {
				t *= pn.getValue().length();
			    } else {
				t *= Integer.parseInt(pn.getValue().substring(1));
			    }
			}

			return ts.charges[tAt] == t;

		    case '0':
		    case '1':
		    case '2':
		    case '3':
		    case '4':
		    case '5':
		    case '6':
		    case '7':
		    case '8':
		    case '9':
			// mass number
			if (ts.searchOptions.getIsotopeMatching() == SearchConstants.ISOTOPE_MATCHING_IGNORE) {
			    return !negated(pn);
			}

			t = Integer.parseInt(pn.getValue());

			if (ts.searchGraph.getMassno(tAt) != t) {
			    return false;
			}

			if (!negated(pn)) {
			    ts.isotopeWildcard = false;
			}

			return true;

		    case 'a':
		    case 'A':
			t = (l == 'a') ? 1 : 2;
			return ts.aromaticityFlags[tAt] == t;

		    case 'r':
			if (pn.getValue().length() == 1) {
			    k = ts.origAtomIndexes[tAt];

			    if (k < 0) {
				return false;
			    } else {
				return ts.ringClassifier.isRingAtom(k);
			    }
			}

			t = Integer.parseInt(pn.getValue().substring(1));
			return ts.ringSizeQueries[tAt] == t;

		    case 'D':
			if (pn.getValue().length() == 1) {
			    t = 1;
			} else {
			    t = Integer.parseInt(pn.getValue().substring(1));
			}

			k = ts.origAtomIndexes[tAt];

			// Atoms without an original index have exactly one neighbour, so only "D" or "D1"
			// matches them.
			if (k < 0) {
			    return t == 1;
			}

			return t == ts.substituentCount(k, ts.atoms[k]);

		    case 'h':
			if (pn.getValue().length() == 1) {
			    // -1 is a marker meaning at least one implicit hydrogen. Atoms without an original
			    // index have none, so only "h0" matches them.
			    t = -1; // at least one
			} else {
			    t = Integer.parseInt(pn.getValue().substring(1));
			}

			k = ts.origAtomIndexes[tAt];

			if (k < 0) {
			    return t == 0;
			}

			return t < 0 ? ts.atoms[k].getImplicitHcount() > 0 : ts.atoms[k].getImplicitHcount() == t;

		    case 'v':
			// With valence matching off, the node is true without any check.
			if (!ts.searchOptions.isValenceMatching()) {
			    return true;
			}

			if (pn.getValue().length() == 1) {
			    t = 1;
			} else {
			    t = Integer.parseInt(pn.getValue().substring(1));
			}

			return t == ts.valenceValues[tAt];

		    case 'x':
			if (pn.getValue().length() == 1) {
			    // A bare "x" accepts any atom with at least one ring bond.
			    return ts.ringBondQueries[tAt] > 0;
			} else {
			    t = Integer.parseInt(pn.getValue().substring(1));
			}

			return ts.ringBondQueries[tAt] == t;

		    default:
			throw new SearchException("Invalid query treenode value:\"" + pn + "\"");
		}

	    case 7: // chirality
		// Before all query atoms are mapped (depth below queryAtomCount), chirality cannot be
		// judged. It is marked deferred and passes for now.
		if (ts.depth < ts.queryAtomCount) {
		    ts.chiralityDeferred = true;
		    return true;
		}
		String str = pn.getValue();

		if (str.equals("@")) {
		    k = 2;
		} else if (str.equals("@@")) {
		    k = 1;
		} else if (str.equals("@?")) {
		    k = 6;
		} else if (str.equals("@@?")) {
		    k = 5;
		} else {
		    // ? @TH1, @AL...
		    return true;
		}

		// Each query bond fills one slot, so the query atom must have at most four bonds. Plain
		// hydrogens (atno 1, no mass number) and the empty slots get Integer.MAX_VALUE.
		int[] query = new int[4];
		MolAtom matom = search.atoms[search.origAtomIndexes[qAt]];

		for (t = 0; t < matom.getBondCount(); t++) {
		    MolAtom ligand = matom.getLigand(t);
		    boolean unspecifiedHs = ((ligand.getAtno() == 1)
				&& (ligand.getMassno() == 0));
		    query[t] = (unspecifiedHs) ? Integer.MAX_VALUE : search.getTarget().indexOf(ligand);
		}
		if (t < 4) {
		    for (; t < 4; t++) {
			query[t] = Integer.MAX_VALUE;
		    }
		}

		t = MolAtom.paritySign(query[0], query[1], query[2], query[3]);

		// An odd ligand order (sign -1) swaps the "@" and "@@" codes. The "?" forms keep their
		// codes.
		if (t == -1) {
		    if (k == 1) {
			k = 2;
		    } else if (k == 2) {
			k = 1;
		    }
		}

		// The table chosen by the stereo search type decides whether the query parity can match
		// the target parity after that parity is corrected for neighbour order.
		final ParityMatchTable pmt = ParityMatchTable.get(ts.getSearchOptions().getStereoSearchType());
		final Parity tParity = getSwitchedTParity(search, qAt, ts, tAt);
		final Parity[] qParity = new Parity[]{Parity.fromParityInfo(k, true)};
		return pmt.canMatchLocal(qParity, new Parity[]{tParity});
	    case 9: // mapped atom
		return true;

	    case 2: // any child has to match
		// OR node: stops at the first matching child. With no children it is false.
		for (k = 0; k < pn.jjtGetNumChildren(); ++k) {
		    if (evaluateSmartsAtomTree(search, (SimpleNode) pn.jjtGetChild(k), qAt, ts, tAt)) {
			return true;
		    }
		}
		return false;

	    case 1: // all children have to match
		// AND node: stops at the first failing child. With no children it is true.
		for (k = 0; k < pn.jjtGetNumChildren(); ++k) {
		    if (!evaluateSmartsAtomTree(search, (SimpleNode) pn.jjtGetChild(k), qAt, ts, tAt)) {
			return false;
		    }
		}
		return true;

	    case 4: // negation
		// During the deferred phase a negated chirality also passes, since its child would pass
		// only as a placeholder.
		if (ts.depth < ts.queryAtomCount
			    && ((SimpleNode) pn.jjtGetChild(0)).getId() == 7) {
		    return true;
		}

		return !evaluateSmartsAtomTree(search, (SimpleNode) pn.jjtGetChild(0), qAt, ts, tAt);

	    case 8: // recursive query
		// The recursive search is keyed by the expression text and run against the target, so the
		// target side and target atom are passed.
		return isRecursiveMatching(ts, tAt, pn.getValue());
	    default:
		throw new SearchException("Invalid treenode type: " + pn);
	}
	// Only the atom case reaches this line, after all of its checks have passed.
	return true;
    }

    /**
     * Returns the stereo parity of atom <code>tAt</code> in <code>ts</code>, inverted
     * if the neighbours of atom <code>qAt</code> in <code>search</code> are mapped
     * in a different parity class.
     */
    protected static Parity getSwitchedTParity(StructureSearch search, int qAt,
		StructureSearch ts, int tAt) {
	// Maps the query atom's neighbours through searchMap into target indexes. It then converts
	// both orders to original indexes and compares their parity classes. A differing class inverts
	// the stored target parity.
	final int[] basePermutation = ts.getNeighbours(tAt);
	final int[] currentPermutation = search.getNeighbours(qAt);

	final int[] fictiousTargetMap =
		    SearchUtil.getMatchingTargetIndexes(currentPermutation, basePermutation, ts.searchMap);

	getOrigIndexes(currentPermutation, search);
	getOrigIndexes(fictiousTargetMap, ts);

	final int[] lig1 = extendToLength4(currentPermutation);
	final int[] lig2 = extendToLength4(fictiousTargetMap);

	Parity tParity = Parity.fromParityInfo(ts.getStereoParity(ts.origAtomIndexes[tAt]), true);

	if (!(MolAtom.isSameParityClass(lig1[0], lig1[1], lig1[2], lig1[3],
		    lig2[0], lig2[1], lig2[2], lig2[3]))) {
	    tParity = tParity.getOpposite();
	}
	return tParity;
    }

    /**
     * Rewrites the array in place. Missing atoms (-1) and plain hydrogens become
     * Integer.MAX_VALUE, so they act as the same placeholder in the parity class test.
     */
    private static void getOrigIndexes(int[] indexes, StructureSearch search) {
	for (int i = 0; i < indexes.length; i++) {
	    indexes[i] = search.origAtomIndexes[indexes[i]];
	    if (indexes[i] == -1 || (search.atoms[indexes[i]].getAtno() == 1
			&& search.atoms[indexes[i]].getMassno() == 0)) {
		indexes[i] = Integer.MAX_VALUE;
	    }
	}
    }

    /**
     * Pads the array to four entries with Integer.MAX_VALUE in a new array. Longer arrays are
     * returned at their full length.
     */
    protected static int[] extendToLength4(int[] permutation) {
	IntVector tmpVector = new IntVector(permutation);
	for (int k = tmpVector.size(); k < 4; k++) {
	    tmpVector.add(Integer.MAX_VALUE);
	}
	return tmpVector.toArray();
    }

    /**
     * True only when the direct parent is a negation node, so "!13" counts but a negation two
     * levels up does not.
     */
    private static boolean negated(SimpleNode node) {
	final SimpleNode parent = (SimpleNode) node.jjtGetParent();
	return parent != null && parent.getId() == 4;
    }

    /**
     * False only when the parent AND node has a mass-number child. Example: "[13C]" gives false,
     * while a bare "C" or an element inside an OR gives true.
     */
    private static boolean hasNotIsotopeSibling(SimpleNode node) {
	final SimpleNode parent = (SimpleNode) node.jjtGetParent();
	if (parent == null || parent.getId() != 1) {
	    return true;
	}

	final int cnt = parent.jjtGetNumChildren();
	for (int i = 0; i < cnt; i++) {
	    final SimpleNode child = (SimpleNode) parent.jjtGetChild(i);
	    if (child.getId() == 5 && Character.isDigit(child.getValue().charAt(0))) {
		return false;
	    }
	}
	return true;
    }
}
