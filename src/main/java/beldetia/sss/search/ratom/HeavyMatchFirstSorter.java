/*
 * Collects group hits and hands them back in a chosen order through pop and peek. setQuery fixes
 * which query R-atoms are scored, setTarget supplies the atoms whose atomic numbers weigh each
 * group, and push stores each hit. Without ordering the hits form a plain stack. With ordering, a
 * hit whose key slots are all at least 2 goes straight onto the stack, while the others wait in a
 * bounded sorted map until close moves everything onto the stack in key order.
 */
package beldetia.sss.search.ratom;

import beldetia.common.util.IntMap;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.google.common.base.Preconditions;
import com.google.common.primitives.Ints;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

/**
 * Class to implement the heavy atoms first rule for group hits.
 */
public class HeavyMatchFirstSorter {

    /**
     * Indices of the scored query R-atoms, in the order their keys fill the slots built by hitKey;
     * null until setQuery gets a query.
     */
    private int[] rGroupAtoms = null;
    private Molecule target = null;

    private Stack<int[][]> hitStack = new Stack<int[][]>();

    /** Initially <code>null</code>. */
    private TreeMap<int[], int[][]> orderedHits = null;

    public void clear() {
        hitStack.clear();
        if (orderedHits != null) {
            orderedHits.clear();
        }
    }

    /**
     * Switching ordering off drops any held sorted hits, while switching it on keeps an existing
     * map.
     */
    public void setOrdering(boolean ordered) {
        if (ordered) {
            if (orderedHits == null) {
                orderedHits = new TreeMap<int[], int[][]>(GROUPHIT_RMAP_COMPARATOR);
            }
        } else {
            orderedHits = null;
        }
    }

    public void setQuery(Molecule query, int[] excludedQueryAtoms) {
        // Checked even when query is null, so a null exclusion list always throws.
        Preconditions.checkNotNull(excludedQueryAtoms);

        hitStack.clear();
        if (query == null) {
            rGroupAtoms = null;
            orderedHits = null;
        } else {
            final int atomCount = query.getAtomCount();
            final IntMap rProperties = new IntMap();
            for (int i = 0; i < atomCount; i++) {
                if (Ints.contains(excludedQueryAtoms, i)) {
                    continue;
                }
                final MolAtom atom = query.getAtom(i);
                if (atom.getAtno() == MolAtom.RGROUP) {
                    int rgroup = atom.getRgroup();
                    // R-atoms without an R-group number get Integer.MAX_VALUE / atomCount - 1, the
                    // largest number for which rgroup * atomCount + i cannot exceed
                    // Integer.MAX_VALUE.
                    if (rgroup == 0) {
                        rgroup = Integer.MAX_VALUE / atomCount - 1;
                    }
                    // Packs the R-group number and the atom index into one value: with 10 atoms,
                    // R2 at index 3 gives -23 and R1 at index 5 gives -15, so the negation gives
                    // lower R-group numbers larger values.
                    rProperties.put(i, -(rgroup * atomCount + i));
                }
            }

            rGroupAtoms = new int[rProperties.size()];
            List<Map.Entry<Integer, Integer>> sortedEntries =
                    rProperties.getSortedEntriesDescending();
            for (int i = 0; i < rGroupAtoms.length; i++) {
                rGroupAtoms[i] = sortedEntries.get(i).getKey();
            }
        }
    }

    public void setTarget(Molecule target) {
        this.target = target;
        hitStack.clear();
        if (orderedHits != null) {
            orderedHits.clear();
        }
    }

    public void push(int[][] hit) {
        if (orderedHits == null) {
            hitStack.push(hit);
        } else {
            int[] key = hitKey(hit);
            if (isOptimal(key)) {
                hitStack.push(hit);
            } else {
                // The map holds at most 200 waiting hits; beyond that the smallest key under
                // GROUPHIT_RMAP_COMPARATOR is dropped for good.
                orderedHits.put(key, hit);
                while (orderedHits.size() > 200) {
                    orderedHits.remove(orderedHits.firstKey());
                }
            }
        }
    }
    
    /**
     * A key counts as optimal only when no slot is below 2. groupKey yields less than 2 for an
     * empty group (0) or for a single entry of weight 1, such as one negative index or one
     * hydrogen atom.
     */
    private static boolean isOptimal(int[] key) {
        for (int i = key.length-1; i >= 0; i--) {
            if (key[i] < 2) {
                return false;
            }
        }
        return true;
    }

    private int[] hitKey(int[][] hit) {
        final int[] key = new int[rGroupAtoms.length + 1];
        for (int i = 0; i < rGroupAtoms.length; i++) {
            key[i] = groupKey(hit[rGroupAtoms[i]]);
        }
        
        // The extra last slot starts at 2 and is raised until no stored key compares equal, so put
        // never replaces an earlier hit; this reads orderedHits, so ordering must be on.
        key[key.length-1] = 2;

        while (orderedHits.containsKey(key)) {
            key[key.length-1]++;
        }

        return key;
    }
    
    private int groupKey(int[] group) {
        int sum = 0;
        for (int atom : group) {
            sum += atomWeight(atom);
        }
        // Example: a group matching a carbon and an oxygen gives (6 + 8) * 2 = 28.
        return sum * group.length;
    }
    
    private int atomWeight(int index) {
        // Negative entries are not target indices and weigh 1.
        if (index < 0) {
            return 1;
        }

        return target.getAtom(index).getAtno();
    }

    private static final Comparator<int[]> GROUPHIT_RMAP_COMPARATOR = new Comparator<int[]>() {

        @Override
        public int compare(int[] o1, int[] o2) {
            int ret = 0;
            for (int i = 0; i < o1.length; i++) {
                // Slots where both values are at least 2, or are equal, only record the first
                // difference as a tie-break; the first slot where they differ and one is below 2
                // decides at once. Example: {0, 30, 2} against {5, 10, 2} returns -5 at slot 0,
                // while {12, 30, 2} against {28, 10, 2} returns -16.
                if (o1[i] >= 2 && o2[i] >= 2 || o1[i] == o2[i]) {
                    if (ret == 0) {
                        ret = o1[i] - o2[i];
                    }
                } else {
                    return o1[i] - o2[i];
                }
            }
            return ret;
        }
    };

    public int[][] pop() {
        return !hitStack.empty() ? hitStack.pop() : null;
    }
    
    public int[][] peek() {
        return !hitStack.empty() ? hitStack.peek() : null;
    }

    public void close() {
        if (orderedHits == null) {
            return;
        }
        // Stacked hits rejoin the map first and then come back in ascending key order, so pop
        // yields the largest key first; the 200-entry limit of push does not apply here.
        while (!hitStack.empty()) {
            int[][] hit = hitStack.pop();
            orderedHits.put(hitKey(hit), hit);
        }
        for (Iterator<int[][]> it = orderedHits.values().iterator(); it.hasNext(); ) {
            hitStack.push(it.next());
        }
        orderedHits.clear();
    }
    
    public boolean empty() {
        return hitStack.empty();
    }
}
