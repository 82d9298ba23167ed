package beldetia.sss.search;

import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsBondTreeParser;
import beldetia.sss.SearchConstants;

import java.io.StringReader;

/**
 * Evaluates SMARTS bond expressions stored on query bonds. Trees are indexed by query bond.
 * Direction symbols are checked against the cis/trans stereo of the target.
 */
class SmartsBondMatcher {
    /*
     * Creates an array of the SMARTS-trees given in query bonds.
     * 
     */
    static SimpleNode[] prepareSMARTSTrees(StructureSearch searcher,
            SimpleNode[] smartsTrees) throws ParseException {
        // count advances for every visited bond, with or without a query string, so a slot follows
        // the order atoms and their bonds are visited. The array is created, sized to bondTypes,
        // only at the first query string. With no query string the passed array, possibly null,
        // comes back unchanged. A passed array is filled in place. A ParseException stops the
        // filling midway.
        int count = 0;
        SimpleNode[] smartsBondTree = smartsTrees;
        for (int j, i = 0; i < searcher.atomCount(); i++) {
            if (null == searcher.atoms[i] || searcher.isExcluded(i)) {
                continue;
            }
            for (j = 0; j < searcher.atoms[i].getBondCount(); j++) {
                String ss = searcher.atoms[i].getBond(j).getQuerystr();
                if (null != ss) {
                    if (null == smartsBondTree) {
                        smartsBondTree = new SimpleNode[searcher.bondTypes.length];
                    }
                    StringReader sr = new StringReader(ss);
                    SmartsBondTreeParser sp = new SmartsBondTreeParser(sr);
                    smartsBondTree[count] = sp.parseSmartsBondExpression();
                    count++;
                } else {
                    count++;
                }
            }
        }
        return smartsBondTree;
    }

    /** 
     *  Checks if the SmartBond tree contains bond test which need particular
     *  attention in setting up the search environment.
     */
    public static void analyseTrees(StructureSearch searcher,
            InitializationIndicator indicator) {
        // No trees means no attribute check is requested and the indicator stays untouched.
        if (null == searcher.smartsBondTrees) {
            return;
        }
        for (int i = 0; i < searcher.smartsBondTrees.length; i++) {
            if (null != searcher.smartsBondTrees[i]) {
                collectInitializationIndicator(searcher.smartsBondTrees[i],
                        indicator);
                // Any tree turns on the attribute check, even one without a direction or ring
                // symbol.
                searcher.attributeCheckNeeded = true;
            }
        }
    }

    /** Collects the initialization indicator values of a SmartsBond tree:
     * 
     *  @param node a given SmartsBond tree
     *  @param indicator the indicator storing the recognized values
     */
    private static void collectInitializationIndicator(SimpleNode node,
            InitializationIndicator indicator) {
        // Only id 5 nodes carry a bond symbol. Every child is visited, so a symbol under a
        // negation still raises its flag. Direction symbols need double bond stereo data; '@'
        // needs ring membership data.
        if (5 == node.getId()) {
            switch (node.getValue().charAt(0)) {
            case '/':
            case '\\':
                indicator.isDoubleBondStereoNeeded = true;
                break;
            case '@':
                indicator.isRingMembershipNeeded = true;
                break;
            }
        }
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            collectInitializationIndicator((SimpleNode) node.jjtGetChild(i),
                    indicator);
        }
    }

    /**
     * Evaluates a SMARTS bond (sub)tree for a given bond is a target RG.
     *  
     * @param querySearch where the query tree is
     * @param node the first (sub)tree used to evaluate
     * @param querybond index of the query bond
     * @param targetSearch where the target bond is
     * @param targetbond index of the bond which has to match the SMARTS bond tree
     *  
     * @return true if the target bond matches the conditions given in the SMARTS bond tree, false otherwise
     * 
     * @exception SearchException - thrown when an unexpected type of tree node is found
     */
    public static boolean evaluateSmartsBondTree(StructureSearch querySearch,
            SimpleNode node, int querybond, StructureSearch targetSearch,
            int targetbond) throws SearchException {
        // True only once every query atom is mapped. Direction symbols are decided then, since all
        // atoms around the double bond have targets.
        boolean lastDepth = targetSearch.depth == targetSearch.queryAtomCount;
        switch (node.getId()) {
        // id 1 needs every child to match and stops at the first failure.
        case 1:
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                boolean bret = evaluateSmartsBondTree(querySearch,
                        (SimpleNode) node.jjtGetChild(i), querybond,
                        targetSearch, targetbond);
                if (!bret) {
                    return false;
                }
            }
            return true;
        // id 2 matches when any child matches and stops at the first success.
        case 2:
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                boolean bret = evaluateSmartsBondTree(querySearch,
                        (SimpleNode) node.jjtGetChild(i), querybond,
                        targetSearch, targetbond);
                if (bret) {
                    return true;
                }
            }
            return false;
        // id 4 negates its first child.
        case 4:
            boolean bret = evaluateSmartsBondTree(querySearch,
                    (SimpleNode) node.jjtGetChild(0), querybond, targetSearch,
                    targetbond);
            return !bret;
        case 5:
            // Each plain bond symbol becomes the bond type code handed to areMatchingBondTypes,
            // which also honours exact bond matching.
            switch (node.getValue().charAt(0)) {
            case '-':
                return SearchUtil.areMatchingBondTypes(1,
                        targetSearch.bondTypes[targetbond],
                        targetSearch.searchOptions.isExactBondMatching());
            case '=':
                return SearchUtil.areMatchingBondTypes(2,
                        targetSearch.bondTypes[targetbond],
                        targetSearch.searchOptions.isExactBondMatching());
            case '#':
                return SearchUtil.areMatchingBondTypes(3,
                        targetSearch.bondTypes[targetbond],
                        targetSearch.searchOptions.isExactBondMatching());
            case ':':
                return SearchUtil.areMatchingBondTypes(4,
                        targetSearch.bondTypes[targetbond],
                        targetSearch.searchOptions.isExactBondMatching());
            case '~':
                return SearchUtil.areMatchingBondTypes(0,
                        targetSearch.bondTypes[targetbond],
                        targetSearch.searchOptions.isExactBondMatching());
            case '@':
                // -1 in origAtomIndexes marks an atom with no original atom; such a bond never
                // counts as a ring bond.
                int tatompair = targetSearch.origAtomIndexes[targetSearch.bondToAtoms[targetbond]];
                int fatompair = targetSearch.origAtomIndexes[targetSearch.bondFromAtoms[targetbond]];
                if ((-1 == tatompair) || (-1 == fatompair)) {
                    return false;
                }
                return targetSearch.ringClassifier.isRingBond(tatompair,
                        fatompair);
            case '/':
            case '\\':
                if (targetSearch.searchOptions.getStereoSearchType() == SearchConstants.STEREO_IGNORE) {
                    // the ignore stereo search type matches every cis/trans isomer
                    return true;
                }
                if (lastDepth) {
                    // query bond and target bond do match, so
                    // only check the signs
                    return checkUpOrDownBond(querySearch, node, querybond,
                            targetSearch, targetbond);
                }
                // Before the mapping is complete a direction symbol never prunes, so partial
                // mappings survive until the stereo can be checked.
                return true;
            default:
                throw new SearchException(
                        "Invalid query treenode value:\"" + node + "\"");
            }
        default:
            throw new SearchException("Invalid treenode type: " + node);
        }
    } // evaluateSmartsBondTree

    /** Checks the target bond whether it contains the atoms bounded by the
     * query RG same as the query tree located with the target bond do.
     */
    private static boolean checkUpOrDownBond(StructureSearch querySearch,
            SimpleNode node, int querybond, StructureSearch targetSearch,
            int targetbond) throws SearchException {
        // checkAllCTConfigs reads this bond's direction from smartsBondTrees, so the leaf under
        // evaluation is put there meanwhile. The original tree is put back before either return.
        SimpleNode saveNode = null;

        // the target bond has to be a single bond
        if (1 != targetSearch.bondTypes[targetbond]) {
            return false;
        }
        if (querySearch.smartsBondTrees[querybond] != node) {
            saveNode = querySearch.smartsBondTrees[querybond];
            querySearch.smartsBondTrees[querybond] = node;
        }
        int bcs = querySearch.bondToAtoms[querybond];
        int bce = querySearch.bondFromAtoms[querybond];
        // Both ends of the query bond are checked, each as the atom that may carry a double bond.
        if (checkAllCTConfigs(querySearch, node, querybond, targetSearch,
                targetbond, bcs, bce) &&
                checkAllCTConfigs(querySearch, node, querybond, targetSearch,
                        targetbond, bce, bcs)) {
            if (null != saveNode) {
                // restore query smartsBondTree
                querySearch.smartsBondTrees[querybond] = saveNode;
            }
            return true;
        }
        if (null != saveNode) {
            // restore query smartsBondTree
            querySearch.smartsBondTrees[querybond] = saveNode;
        }
        return false;
    }

    /**
     * bcs is the end of the directional bond that may hold a double bond to ctc, and cte runs over
     * the neighbours of ctc, bcs included. Comparing an index with depth skips atoms not mapped
     * yet; an unmapped bcs leaves nothing to check.
     */
    private static boolean checkAllCTConfigs(StructureSearch querySearch,
            SimpleNode node, int querybond, StructureSearch targetSearch,
            int targetbond, int bcs, int bce) throws SearchException {
        //Only if next atoms of the double bond were mapped to atoms
        if (targetSearch.depth < bcs) {
            return true;
        }
        for (int i = 0; i < querySearch.bondCounts[bcs]; i++) {
            int idx1 = querySearch.bondOffsets[bcs] + i;
            //only if the bond is a double bond
            if (2 == querySearch.bondTypes[idx1]) {
                int ctc = querySearch.bondToAtoms[idx1];
                //Only if next atoms of the double bond were mapped to atoms
                if (targetSearch.depth < ctc) {
                    continue;
                }
                for (int j = 0; j < querySearch.bondCounts[ctc]; j++) {
                    int idx2 = querySearch.bondOffsets[ctc] + j;
                    int cte = querySearch.bondToAtoms[idx2];
                    //Only if substituents of the double bond were mapped to atoms
                    if (targetSearch.depth < cte) {
                        continue;
                    }
                    //But only if the substituent has bond tree string
                    if (null == querySearch.smartsBondTrees[idx2]) {
                        continue;
                    }
                    // find the target bond between the atoms matched to ctc and cte
                    int firstIdx = matchedAtom(targetSearch, ctc);
                    int secondIdx = matchedAtom(targetSearch, cte);
                    // Stays -1 when the two target atoms are not bonded.
                    int dblbond = -1;
                    for (int k = 0; k < targetSearch.bondCounts[firstIdx]; k++) {
                        if (targetSearch.bondToAtoms[targetSearch.bondOffsets[firstIdx] +
                                k] == secondIdx) {
                            dblbond = targetSearch.bondOffsets[firstIdx] + k;
                            break;
                        }
                    }
                    // single-node tree: compare the directions of the two bonds
                    if (0 >= querySearch.smartsBondTrees[idx2].jjtGetNumChildren()) {
                        // Bits: 0x100 when either symbol is longer than one character, 0x80 when
                        // the two direction symbols differ, 0x40 when they agree. For example, "/"
                        // here and "\?" on the substituent give 0x100 | 0x80 = 0x180.
                        int config = 0;
                        String s = querySearch.smartsBondTrees[idx2].getValue();
                        char firsttreenode = s.charAt(0);
                        // A substituent without a direction symbol fixes no configuration.
                        if ('/' != firsttreenode && '\\' != firsttreenode) {
                            continue;
                        }
                        s = node.getValue();
                        if ((s.length() > 1) ||
                                (querySearch.smartsBondTrees[idx2].getValue().length() > 1)) {
                            config |= 0x100;
                        }
                        if ((('/' == querySearch.smartsBondTrees[idx2].getValue().charAt(0)) &&
                                ('\\' == node.getValue().charAt(0))) ||
                                (('\\' == querySearch.smartsBondTrees[idx2].getValue().charAt(0)) && ('/' == node.getValue().charAt(0)))) {
                            config |= 0x80;
                        }
                        if ((('/' == querySearch.smartsBondTrees[idx2].getValue().charAt(0)) &&
                                ('/' == node.getValue().charAt(0))) ||
                                (('\\' == querySearch.smartsBondTrees[idx2].getValue().charAt(0)) && ('\\' == node.getValue().charAt(0)))) {
                            config |= 0x40;
                        }

                        int square0, square1, square2, square3;
                        // The four atoms along bce-bcs=ctc-cte, as original target indexes, in the
                        // order getStereo2 takes them.
                        square0 = targetSearch.origAtomIndexes[matchedAtom(targetSearch,
                                bce)];
                        square1 = targetSearch.origAtomIndexes[matchedAtom(targetSearch,
                                bcs)];
                        square2 = targetSearch.origAtomIndexes[matchedAtom(targetSearch,
                                ctc)];
                        square3 = targetSearch.origAtomIndexes[matchedAtom(targetSearch,
                                cte)];
                        if ((-1 == square0) ||
                                (-1 == square1) ||
                                (-1 == square2) ||
                                (-1 == square3)) {
                            // An atom without an original index can't be checked; the whole check
                            // then ends as a match.
                            return true;
                        }
                        if (!targetSearch.cisTransMatches(config,
                                targetSearch.getTarget().getStereo2(square0,
                                        square1, square2, square3))) {
                            return false;
                        }
                    } else {
                        // recursive call to resolve the smartsBondTree inside a smartsBondTree
                        if (!evaluateSmartsBondTree(querySearch,
                                querySearch.smartsBondTrees[idx2], idx2,
                                targetSearch, dblbond)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * idx holds target indexes shifted by one; subtracting one gives the 0-based target index.
     */
    private static int matchedAtom(StructureSearch searcher, int idx) {
        return searcher.idx[idx] - 1;
    }
}
