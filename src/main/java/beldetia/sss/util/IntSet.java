/*
 * Contract for a mutable set of primitive int values.
 */
package beldetia.sss.util;

public interface IntSet {

    public int size();
    public void add(int i);
    public boolean contains(int i);
    public void remove(int i);
    public int[] toArray();

}
