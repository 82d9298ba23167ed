/* Working replacement for the toolkit's integer interval (beldetia.common.util.IntRange), written from its callers in beldetia SSS. */
package beldetia.common.util;

/**
 * A closed interval of integers.
 */
public class IntRange {
    private final int min;
    private final int max;

    /**
     * Creates the interval [min, max].
     * @param min the lower bound
     * @param max the upper bound
     */
    public IntRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /**
     * @return the lower bound
     */
    public int min() {
        return min;
    }

    /**
     * @return the upper bound
     */
    public int max() {
        return max;
    }
}
