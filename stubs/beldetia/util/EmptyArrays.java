/* Working replacement for the toolkit's shared empty arrays (beldetia.util.EmptyArrays), written from its callers in beldetia SSS. */
package beldetia.util;

/**
 * Shared empty arrays.
 */
public class EmptyArrays {

    private EmptyArrays() {
    }

    /** The empty int array. */
    public static final int[] INT = new int[0];

    /** The empty two-dimensional int array. */
    public static final int[][] INT2D = new int[0][];
}
