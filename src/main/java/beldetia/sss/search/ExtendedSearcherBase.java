package beldetia.sss.search;

import beldetia.sss.search.timeout.TimeLimit;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Hashtable;

/**
 * Base class of the searchers the search core chooses from: adds stopping, a time limit and the stereo
 * matching directions of a hit.
 */
public abstract class ExtendedSearcherBase extends SearcherBase {

    /** The time limit of the search, null if there is none. */
    protected TimeLimit timeLimit = null;

    /**
     * Stops the running search.
     */
    public abstract void stop();

    /**
     * Sets the time limit of the search.
     *
     * @param timeLimit the limit, null for none
     */
    public void setTimeLimit(TimeLimit timeLimit) {
        this.timeLimit = timeLimit;
    }

    /**
     * Checks the time limit, if there is one.
     *
     * @throws SearchTimeoutException if the time limit has been exceeded
     */
    protected void checkTimeLimit() throws SearchTimeoutException {
        if (timeLimit != null) {
            timeLimit.check();
        }
    }

    /**
     * Returns the stereo matching directions of a hit: for each stereo group of the query, whether the target atoms
     * matched to its tetrahedral centres have the configuration of the query (true) or the inverted one (false).
     * The keys are "rel" for unlabelled centres, "abs" for centres labelled absolute, "|" + number for OR groups
     * and "&amp;" + number for AND groups; the first centre of a group decides its direction. Centres without
     * an odd or even parity on either side, or with more than one unmapped ligand, are skipped.
     *
     * @param targetCipAtomMap the target atom matched to each query atom (negative if none), in the numbering of
     *        {@link #getQuery()} and {@link #getTarget()}
     * @return the directions by group key
     */
    public Hashtable<String, Boolean> findStereoMatchingDirections(int[] targetCipAtomMap) {
        Hashtable<String, Boolean> result = new Hashtable<String, Boolean>();
        Molecule query = getQuery();
        Molecule target = getTarget();
        int n = Math.min(targetCipAtomMap.length, query.getAtomCount());
        for (int i = 0; i < n; i++) {
            int ti = targetCipAtomMap[i];
            if (ti < 0 || ti >= target.getAtomCount()) {
                continue;
            }
            int qParity = query.getParityType(i) == 1 ? query.getLocalParity(i) & 3 : 0;
            int tParity = target.getParityType(ti) == 1 ? target.getLocalParity(ti) & 3 : 0;
            if ((qParity != 1 && qParity != 2) || (tParity != 1 && tParity != 2)) {
                continue;
            }
            MolAtom atom = query.getAtom(i);
            int[] qLigands = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
            int[] tLigands = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
            int unmapped = 4;
            for (int k = 0; k < atom.getBondCount() && k < 4; k++) {
                int ql = query.indexOf(atom.getLigand(k));
                int tl = ql < targetCipAtomMap.length ? targetCipAtomMap[ql] : -1;
                if (tl >= 0) {
                    qLigands[k] = ql;
                    tLigands[k] = tl;
                    unmapped--;
                }
            }
            if (unmapped > 1) {
                continue;
            }
            boolean sameClass = MolAtom.isSameParityClass(qLigands[0], qLigands[1], qLigands[2], qLigands[3],
                    tLigands[0], tLigands[1], tLigands[2], tLigands[3]);
            boolean direct = (qParity == tParity) == sameClass;
            String key;
            switch (atom.getStereoGroupType()) {
                case 1:
                    key = "abs";
                    break;
                case 2:
                    key = "|" + atom.getStereoGroupNumber();
                    break;
                case 3:
                    key = "&" + atom.getStereoGroupNumber();
                    break;
                default:
                    key = "rel";
            }
            if (!result.containsKey(key)) {
                result.put(key, direct);
            }
        }
        return result;
    }
}
