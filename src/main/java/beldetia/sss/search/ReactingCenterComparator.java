package beldetia.sss.search;

/**
 * Compares the reacting center marks of query and target bonds in reaction search.
 * Loaded by {@link SearchPortal} through reflection; the comparison is not available yet.
 */
public class ReactingCenterComparator extends MolComparator {

    @Override
    public boolean compareBonds(int queryIndex, int targetIndex) {
        throw new UnsupportedOperationException("Reacting center matching: not available");
    }
}
