/* Working replacement for the toolkit's int-to-int map (beldetia.common.util.IntMap), written from its callers in beldetia SSS. */
package beldetia.common.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A map from int keys to int values.
 */
public class IntMap {
    private final HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();

    /**
     * Creates an empty map.
     */
    public IntMap() {
    }

    /**
     * Sets the value of a key.
     * @param key the key
     * @param value the value
     */
    public void put(int key, int value) {
        map.put(key, value);
    }

    /**
     * @return the number of keys
     */
    public int size() {
        return map.size();
    }

    /**
     * Returns the entries sorted by value, largest first (equal values by ascending key).
     * @return a new list of the entries
     */
    public List<Map.Entry<Integer, Integer>> getSortedEntriesDescending() {
        List<Map.Entry<Integer, Integer>> entries = new ArrayList<Map.Entry<Integer, Integer>>(map.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<Integer, Integer>>() {
            @Override
            public int compare(Map.Entry<Integer, Integer> a, Map.Entry<Integer, Integer> b) {
                int c = b.getValue().compareTo(a.getValue());
                return c != 0 ? c : a.getKey().compareTo(b.getKey());
            }
        });
        return entries;
    }
}
