package beldetia.sss.search;

/**
 * An enhanced stereo group of a molecule: its type and its number. Two groups are equal if both their
 * types and their numbers are equal.
 */
public class EnhancedStereoGroup {

    /**
     * Enhanced stereo group types.
     */
    public enum Type {
        /** No group: the atom is no stereo centre, or its configuration is relative without a label. */
        NONE,
        /** Absolute configuration as drawn. */
        ABS,
        /** One of the drawn configuration and its inversion, unknown which. */
        OR,
        /** A mixture of the drawn configuration and its inversion. */
        AND;

        /**
         * Returns the type of a stereo group code as read by {@code MolAtom.getStereoGroupType()}.
         *
         * @param code 0 none, 1 absolute, 2 or, 3 and
         * @return the type
         */
        public static Type fromCode(int code) {
            switch (code) {
                case 1:
                    return ABS;
                case 2:
                    return OR;
                case 3:
                    return AND;
                default:
                    return NONE;
            }
        }
    }

    /** The group of atoms that belong to no group. */
    public static final EnhancedStereoGroup NONE = new EnhancedStereoGroup(Type.NONE, 0);

    private final Type type;
    private final int number;

    /**
     * Creates a group.
     *
     * @param type the group type
     * @param number the group number (0 for the absolute group and for the group of unlabelled relative centres)
     */
    public EnhancedStereoGroup(Type type, int number) {
        this.type = type;
        this.number = number;
    }

    /**
     * Returns the type of the group.
     *
     * @return the type
     */
    public Type getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EnhancedStereoGroup)) {
            return false;
        }
        EnhancedStereoGroup other = (EnhancedStereoGroup) o;
        return type == other.type && number == other.number;
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 31 + number;
    }
}
