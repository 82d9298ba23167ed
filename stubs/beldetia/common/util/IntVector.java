/* Working replacement for the toolkit's growable int array (beldetia.common.util.IntVector), written from its callers in beldetia SSS. */
package beldetia.common.util;

import java.util.Arrays;

/**
 * A growable array of ints.
 */
public class IntVector implements Cloneable {
    private int[] data;
    private int size;

    /**
     * Creates an empty vector.
     */
    public IntVector() {
        this(10);
    }

    /**
     * Creates an empty vector with the given initial capacity.
     * @param capacity the initial capacity
     */
    public IntVector(int capacity) {
        data = new int[Math.max(capacity, 1)];
    }

    /**
     * Creates a vector holding the elements of the array.
     * @param a the elements
     */
    public IntVector(int[] a) {
        data = Arrays.copyOf(a, Math.max(a.length, 1));
        size = a.length;
    }

    private void ensureCapacity(int n) {
        if (n > data.length) {
            data = Arrays.copyOf(data, Math.max(n, 2 * data.length));
        }
    }

    /**
     * Appends a value.
     * @param value the value
     */
    public void add(int value) {
        ensureCapacity(size + 1);
        data[size++] = value;
    }

    /**
     * Inserts a value at the index, shifting the later elements up.
     * @param index the position, 0 to size()
     * @param value the value
     */
    public void add(int index, int value) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", size: " + size);
        }
        ensureCapacity(size + 1);
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = value;
        size++;
    }

    /**
     * Appends the elements of another vector.
     * @param v the vector
     */
    public void addAll(IntVector v) {
        addElements(v.data, 0, v.size);
    }

    /**
     * Appends the elements of an array.
     * @param a the array
     */
    public void addAll(int[] a) {
        addElements(a, 0, a.length);
    }

    /**
     * Appends a part of an array.
     * @param a the array
     * @param offset the first index copied
     * @param length the number of elements copied
     */
    public void addElements(int[] a, int offset, int length) {
        ensureCapacity(size + length);
        System.arraycopy(a, offset, data, size, length);
        size += length;
    }

    /**
     * Removes every element.
     */
    public void clear() {
        size = 0;
    }

    /**
     * Returns the element at the index.
     * @param index the index
     * @return the element
     */
    public int get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("Index: " + index + ", size: " + size);
        }
        return data[index];
    }

    /**
     * @return the number of elements
     */
    public int size() {
        return size;
    }

    /**
     * @return true if there is no element
     */
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Returns the index of the first occurrence of the value.
     * @param value the value
     * @return its index, or -1 if absent
     */
    public int indexOf(int value) {
        for (int i = 0; i < size; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Tells whether the vector holds the value.
     * @param value the value
     * @return true if present
     */
    public boolean contains(int value) {
        return indexOf(value) >= 0;
    }

    /**
     * @return the last element
     */
    public int lastElement() {
        return get(size - 1);
    }

    /**
     * Removes and returns the last element.
     * @return the removed element
     */
    public int removeLast() {
        int v = get(size - 1);
        size--;
        return v;
    }

    /**
     * Removes the first occurrence of the value.
     * @param value the value
     * @return true if it was present
     */
    public boolean removeElement(int value) {
        int i = indexOf(value);
        if (i < 0) {
            return false;
        }
        System.arraycopy(data, i + 1, data, i, size - i - 1);
        size--;
        return true;
    }

    /**
     * @return a new array of the elements
     */
    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }

    /**
     * @return a copy of this vector
     */
    @Override
    public Object clone() {
        try {
            IntVector v = (IntVector) super.clone();
            v.data = data.clone();
            return v;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
