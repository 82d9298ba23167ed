/*
 * Wraps a MolStack mapper so that negative inputs, read as negated indexes, are translated too.
 * Non-negative inputs go straight to the mapper. Inputs from -1073741824 up to -1 are negated,
 * mapped and negated again, and Integer.MIN_VALUE stands for index 0, since -0 cannot be told
 * apart from 0.
 */
package beldetia.sss.search.molstack;

public class MolStackMapperWrapperForExplicitHydrogens {

    private final MolStack.MolStackMapper mapper;

    public MolStackMapperWrapperForExplicitHydrogens(MolStack.MolStackMapper mapper) {
        this.mapper = mapper;
    }

    public int getIdx(int in) {
        boolean isExplicitHydrogen = in < 0;
        if (isExplicitHydrogen) {
            if (in < 0xC0000000) {
                // values below this range are passed through, except MIN_VALUE
                if (in != Integer.MIN_VALUE) {
                    return in;
                }
                in = 0;
            } else {
                in = -in;
            }
        }
        int rc = mapper.getIdx(in);
        if (isExplicitHydrogen) {
            // A mapped result of zero or less comes back as Integer.MIN_VALUE rather than a
            // negated index.
            if (rc > 0) {
                return -rc;
            } else {
                return Integer.MIN_VALUE;
            }
        }
        return rc;
    }

    public int[] getIdx(int[] in) {
        int[] result = new int[in.length];
        for (int i = 0; i < in.length; i++) {
            result[i] = getIdx(in[i]);
        }
        return result;
    }
}
