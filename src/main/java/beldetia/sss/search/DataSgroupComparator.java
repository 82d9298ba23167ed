/*
 * Compares query and target atoms by the data S-groups attached to them, keeping only data
 * S-groups whose field names pass an optional comma-separated prefix or exact-name filter. Each
 * side's data S-group list and atom-to-data index lists are rebuilt lazily on the first comparison
 * after the query, target or prefixes change. compareAtoms then passes the two atoms' lists to
 * DataSgroupMatchingUtil with the configured checker. Pairs are accepted outright in ignore mode
 * or when neither side holds any filtered data S-group.
 */
package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;

public class DataSgroupComparator extends MolComparator {
    private boolean prefixesChanged = true;
    private boolean queryStale = true;
    private boolean targetStale = true;
    private int queryDataCount;
    private int targetDataCount;
    private boolean dataMatchable = true;
    /**
     * Per query data S-group, whether any target data S-group has the same field name ignoring
     * case; lets DataSgroupMatchingUtil reject early.
     */
    private boolean[] fieldNameMatched;
    private boolean exactNameMatching = false;
    /**
     * Defaults to the ignore checker, so a comparator built without a mode accepts every atom
     * pair.
     */
    private DataSgroupMatchingChecker checker = DataSgroupMatchingCheckerFactory.getChecker(SearchConstants.ATTACHED_DATA_MATCH_IGNORE);
    private String[] prefixes = null;
    ArrayList<DataSgroup> queryDataSgroups;
    ArrayList<DataSgroup> targetDataSgroups;
    ArrayList<ArrayList<Integer>> queryAtomToData;
    ArrayList<ArrayList<Integer>> targetAtomToData;

    public DataSgroupComparator() { }

    public DataSgroupComparator(int mode, String prefixes) {
        setChecker(mode);
        setPrefixes(prefixes);
    }

    public DataSgroupComparator(int mode, String prefixes, boolean exactNameMatching) {
        setChecker(mode);
        setPrefixes(prefixes);
        setExactNameMatching(exactNameMatching);
    }

    protected void setExactNameMatching(boolean exactNameMatching) {
        this.exactNameMatching = exactNameMatching;
    }

    
    public DataSgroupComparator(String prefixes) {
        setPrefixes(prefixes);
    }
    
    public void setChecker(int mode) {
        setChecker(DataSgroupMatchingCheckerFactory.getChecker(mode));
    }

    protected void setChecker(DataSgroupMatchingChecker checker) {
        this.checker = checker;
    }

    /**
     * Splits on commas without trimming, so "pKa, Name" keeps a leading space on the second
     * prefix; null or empty input removes the filter so every data S-group is kept.
     */
    public void setPrefixes(String prefixes) {
        if (prefixes != null && !prefixes.equals("")) {
            this.prefixes = prefixes.split(",");
        } else {
            this.prefixes = null;
        }
        prefixesChanged = true;
    }

    /**
     * Marks only the query side for rebuilding and re-enables matching, since the new query may
     * carry data S-groups.
     */
    public void setQuery(Molecule query) {
        super.setQuery(query);
        queryStale = true;
        dataMatchable = true;
    }

    public void setTarget(Molecule target) {
        super.setTarget(target);
        targetStale = true;
        dataMatchable = true;
    }

    /**
     * The stale flags are cleared only after rebuildData completes. Atoms without an original
     * index fall back to their original neighbour before the atom lists are indexed.
     */
    public boolean compareAtoms(int qA, int tA) {
        if (!dataMatchable) {
            return true;
        }
        if (DataSgroupMatchingCheckerFactory.isMatchingIgnore(checker)) {
            return true;
        }
        if (prefixesChanged || queryStale || targetStale) {
            rebuildData();
            prefixesChanged = false;
            queryStale = false;
            targetStale = false;
        }
        int origQA = getOrigQueryAtom(qA);
        if (origQA < 0) {
            origQA = getOrigQueryNeighbour(qA);
        }
        int origTA = getOrigTargetAtom(tA);
        if (origTA < 0) {
            origTA = getOrigTargetNeighbour(tA);
        }

        return DataSgroupMatchingUtil.isMatching(queryAtomToData.get(origQA), targetAtomToData.get(origTA),
                queryDataSgroups, targetDataSgroups, checker, fieldNameMatched);
    }

    /**
     * Rebuilds only the sides whose flags are set, then disables matching when both sides have no
     * filtered data S-groups; otherwise fieldNameMatched is recomputed from scratch because it
     * depends on both sides.
     */
    private void rebuildData() {
        dataMatchable = true;
        int qAtomCount = query.getAtomCount();
        int tAtomCount = target.getAtomCount();
        if (prefixesChanged || queryStale) {
            queryDataSgroups = new ArrayList<DataSgroup>();
            queryAtomToData = new ArrayList<ArrayList<Integer>>();
            initAtomLists(qAtomCount, queryAtomToData);

            queryDataCount = collectDataSgroups(query, queryDataSgroups);

            // Records for each atom the list indexes of the data S-groups containing it, in
            // ascending order.
            for (int i = 0; i < queryDataSgroups.size(); i++) {
                for (int qA = 0; qA < qAtomCount; qA++) {
                    if (queryDataSgroups.get(i).hasAtom(query.getAtom(qA))) {
                        queryAtomToData.get(qA).add(i);
                    }
                }
            }
        }

        if (prefixesChanged || targetStale) {
            targetDataSgroups = new ArrayList<DataSgroup>();
            targetAtomToData = new ArrayList<ArrayList<Integer>>();
            initAtomLists(tAtomCount, targetAtomToData);

            targetDataCount = collectDataSgroups(target, targetDataSgroups);

            for (int i = 0; i < targetDataSgroups.size(); i++) {
                for (int tA = 0; tA < tAtomCount; tA++) {
                    if (targetDataSgroups.get(i).hasAtom(target.getAtom(tA))) {
                        targetAtomToData.get(tA).add(i);
                    }
                }
            }
        }
        if (queryDataCount == 0 && targetDataCount == 0) {
            dataMatchable = false;
        } else {
            fieldNameMatched = new boolean[queryDataCount];
            for (int q = 0; q < queryDataCount; q++) {
                for (int t = 0; t < targetDataCount; t++) {
                    if (queryDataSgroups.get(q).getFieldName().equalsIgnoreCase(targetDataSgroups.get(t).getFieldName())) {
                        fieldNameMatched[q] = true;
                        break;
                    }
                }
            }
        }
    }

    private int collectDataSgroups(Molecule mol, ArrayList<DataSgroup> result) {
        int dataCount = 0;
        int sgCount = mol.getSgroupCount();
        for (int j = 0; j < sgCount; j++) {
            Sgroup sgroup = mol.getSgroup(j);
            // type 10: data sgroup
            if (sgroup.getType() == 10 && matchesPrefix(((DataSgroup) sgroup).getFieldName())) {
                result.add((DataSgroup) sgroup);
                dataCount++;
            }
        }
        return dataCount;
    }

    private void initAtomLists(int atomCount, ArrayList<ArrayList<Integer>> atomToData) {
        for (int q = 0; q < atomCount; q++) {
            atomToData.add(new ArrayList<Integer>());
        }
    }

    /**
     * Matching ignores case: with prefix "pka" the field "pKa1" passes by prefix but fails under
     * exact-name matching.
     */
    private boolean matchesPrefix(String name) {
        if (prefixes == null) {
            return true;
        } else {
            for (int i = 0; i < prefixes.length; ++i) {
                if (exactNameMatching) {
                    if (name.toLowerCase().equals(prefixes[i].toLowerCase())) {
                        return true;
                    }
                } else {
                    if (name.toLowerCase().startsWith(prefixes[i].toLowerCase())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
