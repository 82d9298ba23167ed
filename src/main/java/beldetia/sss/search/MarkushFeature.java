/*
 * Represents a Markush feature as an integer type code plus an int array of data, usable as a hash
 * key and serialisable. Both constructors hash the sequence of type followed by data, so a feature
 * built from (type, data) and one built from the same numbers as varargs compare equal and share a
 * hash code. toString gives a two-letter tag and one-based data values.
 */
package beldetia.sss.search;

import java.io.Serializable;
import java.util.Arrays;

public class MarkushFeature implements Serializable {

    static final long serialVersionUID = 8770437891053649928L;

    public static final int RGROUP = 6;
    public static final int LINKNODE = 3;
    public static final int REPUNIT = 5;
    public static final int ATOMLIST = 1;
    public static final int BONDLIST = 2;
    public static final int MULTIBOND = 4;

    private int type;
    private int[] data;
    private int hash;


    /**
     * Keeps the given array itself rather than a copy, and the hash is fixed here, so the array
     * must not change afterwards.
     */
    public MarkushFeature(final int type, final int[] data) {
        this.type = type;
        this.data = data;
        int[] tmpData = new int[data.length + 1];
        tmpData[0] = type;
        System.arraycopy(data, 0, tmpData, 1, data.length);
        hash = Arrays.hashCode(tmpData);
    }


    /**
     * The first value is the type and the rest are copied as data; at least one value is required,
     * since data[0] is read.
     */
    public MarkushFeature(final int... data) {
        this.type = data[0];
        this.data = new int[data.length - 1];
        System.arraycopy(data, 1, this.data, 0, this.data.length);
        hash = Arrays.hashCode(data);
    }


    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof MarkushFeature)) {
            return false;
        }
        MarkushFeature mf = (MarkushFeature) obj;
        if (type != mf.type) {
            return false;
        }
        if (data.length != mf.data.length) {
            return false;
        }
        for (int i = 0; i < data.length; i++) {
            if (data[i] != mf.data[i]) {
                return false;
            }
        }
        return true;
    }


    @Override
    public int hashCode() {
        return hash;
    }


    public int getType() {
        return type;
    }


    public int[] getData() {
        return data;
    }


    private static String getTypeString(final int t) {
        switch (t) {
            case ATOMLIST:
                return "AL";
            case BONDLIST:
                return "BL";
            case LINKNODE:
                return "LN";
            case MULTIBOND:
                return "MB";
            case RGROUP:
                return "RG";
            case REPUNIT:
                return "RU";
        }
        return null;
    }


    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(getTypeString(type));
        buffer.append(":");
        for (int i = 0; i < data.length; i++) {
            // Adds one to each value, so an atom list with data {0, 4} prints as AL:1;5;.
            buffer.append(""+(data[i] + 1));
            buffer.append(";");
        }
        return buffer.toString();
    }

}
