package beldetia.sss.search;

import beldetia.struc.Molecule;

/**
 * Compares the reacting center marks of query and target bonds in reaction search.
 * Loaded by {@link SearchPortal} through reflection. The marks are those of the molfile bond block
 * ({@link beldetia.struc.MolBond#getReactingCenter()}): an unmarked query bond matches any target bond; a query bond
 * marked "not a center" (-1) or "no change" (2) matches a target bond marked either; a query bond marked as a center
 * (1, 4, 8 or their sums) matches a target bond marked as a center with every change (4 made or broken, 8 order
 * changes) that the query names.
 */
public class ReactingCenterComparator extends MolComparator {

    @Override
    public boolean compareBonds(int queryIndex, int targetIndex) {
        int q = mark(query, getOrigQueryBond(queryIndex));
        if (q == 0) {
            return true;
        }
        int t = mark(target, getOrigTargetBond(targetIndex));
        if (q == -1 || q == 2) {
            return t == -1 || t == 2;
        }
        return t > 0 && (t == 1 || (t & 12) != 0) && (t & q & 12) == (q & 12);
    }

    /**
     * Useful for a query with a marked bond.
     */
    @Override
    public int isUsefulForQuery() {
        for (int i = 0; i < query.getBondCount(); i++) {
            if (query.getBond(i).getReactingCenter() != 0) {
                return USEFUL;
            }
        }
        return NOT_USEFUL;
    }

    /**
     * The query's marks decide whether the comparator is needed.
     */
    @Override
    public int isUsefulForTarget() {
        return NOT_USEFUL;
    }

    private static int mark(Molecule mol, int bond) {
        return bond < 0 ? 0 : mol.getBond(bond).getReactingCenter();
    }
}
