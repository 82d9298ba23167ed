package beldetia.sss.search;

import beldetia.struc.Molecule;

/**
 * Basic comparator used by the searcher. Subclasses override the
 * methods they want to implement.
 *
 * Indexes given to the comparison methods are the searcher's indexes;
 * the getOrig... methods map them back to the original atoms and bonds.
 */
public class MolComparator {
    protected Molecule query;
    protected Molecule target;
    protected StructureSearch searcher;

    /**
     * Values returned by isUsefulForTarget and isUsefulForQuery; this class always reports USEFUL.
     */
    public static final int USEFUL = 0;
    public static final int MAYBE_USEFUL = 1;
    public static final int NOT_USEFUL = 2;


    /**
     * Set the query, to be referred to in comparison
     * @param q the query molecule
     */
    public void setQuery(Molecule q) {
        this.query = q;
    }

    /**
     * Set the target, to be referred to in comparison
     * @param t the target molecule
     */
    public void setTarget(Molecule t) {
        this.target = t;
    }

    public void setSearcher(StructureSearch s) {
        this.searcher = s;
    }

    /**
     * Query and target are set before the searcher, so on a first call overrides of setQuery and
     * setTarget run without a searcher.
     */
    public void initAll(Molecule q, Molecule t, StructureSearch s) {
        setQuery(q);
        setTarget(t);
        setSearcher(s);
    }
    
    /**
     * Comparison of atoms.
     * @param queryIndex indexof query atom.
     * @param targetIndex indexof target atom.
     * @return <code>true</code> if these two atoms match, <code>false</code> otherwise
     */
    public boolean compareAtoms(int queryIndex, int targetIndex) {
        // The base comparator accepts every atom pair, bond pair and hit; subclasses narrow this.
        return true;
    }

    /**
     * Comparison of bonds.
     * @param queryIndex index of the querybond.
     * @param targetIndex index of the target bond.
     * @return <code>true</code> if these two bonds match, <code>false</code> otherwise
     */
    public boolean compareBonds(int queryIndex, int targetIndex) {
        return true;
    }

    /**
     * Maps a searcher index to an original atom index, through the searcher's table for the target
     * and through queryData's table for the query.
     */
    public int getOrigTargetAtom(int targetIndex) {
        return searcher.origAtomIndexes[targetIndex];
    }

    public int getOrigQueryAtom(int queryIndex) {
        return searcher.queryData.origAtomIndexes[queryIndex];
    }

    /**
     * Returns -1 when the atom has no bond entry; otherwise the original index of the first
     * neighbour listed at the atom's bond offset.
     */
    public int getOrigTargetNeighbour(int targetAtomIndex) {
        if (searcher.bondOffsets[targetAtomIndex] == -1) {
            return -1;
        }
        return getOrigTargetAtom(searcher.bondToAtoms[searcher.bondOffsets[targetAtomIndex]]);
    }

    public int getOrigQueryNeighbour(int queryAtomIndex) {
        if (searcher.queryData.bondOffsets[queryAtomIndex] == -1) {
            return -1;
        }
        return getOrigQueryAtom(searcher.queryData.bondToAtoms[searcher.queryData.bondOffsets[queryAtomIndex]]);
    }

    /**
     * Comparison of hits. The hit is a mapping from query atoms to target atoms:
     * Map[queryAtom] = targetAtom
     * @param hit the hit
     * @param hitid the hit id
     * @return <code>true</code> if the hit should be accepted, <code>false</code> if the hit is not needed for the search
     */

    public boolean compareHit(int[] hit, int hitid) {
        return true;
    }

    public int isUsefulForTarget() {
        return USEFUL;
    }

    public int isUsefulForQuery() {
        return USEFUL;
    }

    public int getOrigQueryAtom1(int bondIndex) {
        return getOrigQueryAtom(searcher.queryData.bondFromAtoms[bondIndex]);
    }

    public int getOrigQueryAtom2(int bondIndex) {
        return getOrigQueryAtom(searcher.queryData.bondToAtoms[bondIndex]);
    }

    public int getOrigTargetAtom1(int bondIndex) {
        return getOrigTargetAtom(searcher.bondFromAtoms[bondIndex]);
    }

    public int getOrigTargetAtom2(int bondIndex) {
        return getOrigTargetAtom(searcher.bondToAtoms[bondIndex]);
    }

    /**
     * Returns -1 if either end maps to no original atom. Otherwise the bond is looked up by
     * original atom indexes in query's bond table, so query must be the molecule those indexes
     * refer to.
     */
    public int getOrigQueryBond(int queryBondIndex) {
        int qAtom1Index = getOrigQueryAtom1(queryBondIndex);
        int qAtom2Index = getOrigQueryAtom2(queryBondIndex);
        if (qAtom1Index == -1 || qAtom2Index == -1) {
            return -1;
        }
        return query.getBondTable().getBondIndex(qAtom1Index, qAtom2Index);
    }

    public int getOrigTargetBond(int targetBondIndex) {
        int tAtom1Index = getOrigTargetAtom1(targetBondIndex);
        int tAtom2Index = getOrigTargetAtom2(targetBondIndex);
        if (tAtom1Index == -1 || tAtom2Index == -1) {
            return -1;
        }
        return target.getBondTable().getBondIndex(tAtom1Index, tAtom2Index);
    }

}
