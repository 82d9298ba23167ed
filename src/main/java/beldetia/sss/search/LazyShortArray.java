/*
 * Stores shorts that read as zero until set, and allocates the backing array of the given length
 * only when the first non-zero value is written.
 */
package beldetia.sss.search;

public class LazyShortArray {

    short[] values = null;
    private int length;


    LazyShortArray(final int length) {
        this.length = length;
    }


    void setValue(final int index, final short value) {
        if (value != 0) {
            if (values == null) {
                values = new short[length];
            }
            values[index] = value;
        }
    }


    int getValue(final int index) {
        return values != null ? values[index] : 0;
    }

}
