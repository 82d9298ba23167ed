/*
 * Stores a set of distinct ints in a growable array, and add ignores values already present. A
 * sorted flag records whether the elements are in ascending order. Lookups scan linearly until the
 * set is both sorted and holds SEARCH_LIMIT or more elements, and then they use binary search.
 * compact trims spare capacity and sorts larger sets so that later lookups can use binary search.
 */
package beldetia.sss.util;

import java.util.Arrays;

public class IntArrayIntSet implements IntSet {

    private static final int SEARCH_LIMIT = 8;
    private static final int INITIAL_CAPACITY = 10;
    private int capacity;
    private int[] elements;
    private int count;
    /**
     * True only while elements[0..count) is ascending: add clears it on an out-of-order append,
     * and remove preserves order, so the flag stays valid.
     */
    private boolean sorted;

    public IntArrayIntSet() {
        this(INITIAL_CAPACITY);
    }

    public IntArrayIntSet(int capacity) {
        this.capacity = capacity;
        this.elements = new int[this.capacity];
        count = 0;
        sorted = false;
    }

    public void ensureCapacity(int minCapacity) {
        if (capacity < minCapacity) {
            this.resize(minCapacity);
        }
    }

    private void resize(int newCapacity) {
        assert count <= newCapacity;
        if (count > 0) {
            int[] newElements = new int[newCapacity];
            System.arraycopy(elements, 0, newElements, 0, count);
            elements = newElements;
            capacity = newCapacity;
        } else {
            capacity = newCapacity;
            elements = new int[capacity];
            sorted = false;
        }
    }

    public int size() {
        return count;
    }

    public void add(int i) {
        if (contains(i)) {
            return;
        }
        if (capacity == count) {
            // Grows by about half: a capacity of 10 becomes 16, and 0 becomes 1, so a
            // zero-capacity set can still grow.
            this.resize(nextCapacity(capacity));
        }
        elements[count++] = i;
        if (count == 1) {
            sorted = true;
        } else {
            // Only the previous last element is compared, because the order of everything before
            // it is already captured by the flag.
            if (elements[count - 2] > i) {
                sorted = false;
            }
        }
    }

    private int nextCapacity(int c) {
        return (c * 3/2 + 1);
    }

    public boolean contains(int i) {
        return indexOf(i) >= 0;
    }

    // Binary search is used only for sorted sets with at least SEARCH_LIMIT elements.
    private int indexOf(int i) {
        if ((count < SEARCH_LIMIT) || !sorted) {
            return linearIndexOf(i);
        }
        // A miss returns a negative insertion point, which contains and remove treat as absent.
        return Arrays.binarySearch(elements, 0, count, i);
    }

    private int linearIndexOf(int i) {
        for (int idx = 0; idx < count; idx++) {
            if (elements[idx] == i) {
                return idx;
            }
        }
        return -1;
    }

    public void remove(int i) {
        int idx = indexOf(i);
        if (idx >= 0) {
            if (idx + 1 < count) {
                // Shifts the later elements left by one, keeping their relative order.
                System.arraycopy(elements, idx + 1, elements, idx, count - idx - 1);
            }
            count--;
        }
    }

    public void compact() {
        if (nextCapacity(count) < capacity) {
            this.resize(nextCapacity(count));
        }
        if (count >= SEARCH_LIMIT && !sorted) {
            Arrays.sort(elements, 0, count);
            sorted = true;
        }
    }

    public int[] toArray() {
        int[] newElements = new int[count];
        System.arraycopy(elements, 0, newElements, 0, count);
        return newElements;
    }

}
