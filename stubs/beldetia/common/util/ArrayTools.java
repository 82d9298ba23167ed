/* Working replacement for the toolkit's array helpers (beldetia.common.util.ArrayTools), written from its callers in beldetia SSS. */
package beldetia.common.util;

import java.util.Arrays;

/**
 * Static helpers for primitive and object arrays.
 */
public class ArrayTools {

    private ArrayTools() {
    }

    /**
     * Creates an int array filled with the given value.
     * @param length the array length
     * @param value the value of every element
     * @return the new array
     */
    public static int[] createArray(int length, int value) {
        int[] a = new int[length];
        Arrays.fill(a, value);
        return a;
    }

    /**
     * Creates a boolean array filled with the given value.
     * @param length the array length
     * @param value the value of every element
     * @return the new array
     */
    public static boolean[] createArray(int length, boolean value) {
        boolean[] a = new boolean[length];
        Arrays.fill(a, value);
        return a;
    }

    /**
     * Tells whether the array holds the value.
     * @param a the array
     * @param value the value to look for
     * @return true if some element equals the value
     */
    public static boolean contains(int[] a, int value) {
        return indexOf(a, value) >= 0;
    }

    /**
     * Tells whether the array holds an element equal to the object.
     * @param a the array
     * @param o the object to look for (may be null)
     * @return true if some element equals the object
     */
    public static boolean contains(Object[] a, Object o) {
        return indexOf(a, o, 0, a.length) >= 0;
    }

    /**
     * Returns the index of the first occurrence of the value.
     * @param a the array
     * @param value the value to look for
     * @return its index, or -1 if absent
     */
    public static int indexOf(int[] a, int value) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the first element equal to the object in the range [from, to).
     * @param a the array
     * @param o the object to look for (may be null)
     * @param from the first index searched
     * @param to the index after the last one searched
     * @return its index, or -1 if absent
     */
    public static int indexOf(Object[] a, Object o, int from, int to) {
        for (int i = from; i < to; i++) {
            if (o == null ? a[i] == null : o.equals(a[i])) {
                return i;
            }
        }
        return -1;
    }
}
