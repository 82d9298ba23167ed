/*
 * Immutable value holding two filter strings and a flag, created through a Builder that starts
 * empty or, via copyOf, from an existing instance. Builder setters return the builder for
 * chaining, and build copies the builder's current fields into a new instance, so one builder can
 * keep being changed and built again without affecting earlier results. Equality and hash code use
 * all three field values.
 */
package beldetia.sss.search.options;

import com.google.common.base.Objects;

import java.io.Serializable;

public final class ChemTermsFilterOption implements Serializable {

    private static final long serialVersionUID = 8226348996476285704L;

    /**
     * Shared instance with both strings null and the flag false; because equality is by value, an
     * empty builder's build() equals it, so compare with equals rather than ==.
     */
    public static final ChemTermsFilterOption NULL = new ChemTermsFilterOption();

    public static Builder createNew() {
        return new Builder();
    }

    public static Builder copyOf(ChemTermsFilterOption option) {
        return new Builder(option);
    }

    private final String chemTermsFilter;

    private final String chemTermsFilterConfig;

    private final boolean ignoreCTExceptions;

    /**
     * Gets chemTermsFilter value.
     *
     * @return the value of chemTermsFilter
     */
    public String getChemTermsFilter() {
        return chemTermsFilter;
    }

    /**
     * Gets chemTermsFilterConfig value.
     *
     * @return the value of chemTermsFilterConfig
     */
    public String getChemTermsFilterConfig() {
        return chemTermsFilterConfig;
    }

    /**
     * Gets ignoreCTExceptions value.
     *
     * @return the value of ignoreCTExceptions
     */
    public boolean isIgnoreCTExceptions() {
        return ignoreCTExceptions;
    }

    public static class Builder {

        private String chemTermsFilter;

        private String chemTermsFilterConfig;

        private boolean ignoreCTExceptions;

        private Builder() {

        }

        /**
         * Copies field by field from the given option; a null option throws NullPointerException.
         */
        private Builder(ChemTermsFilterOption option) {
            this.chemTermsFilter = option.chemTermsFilter;
            this.chemTermsFilterConfig = option.chemTermsFilterConfig;
            this.ignoreCTExceptions = option.ignoreCTExceptions;
        }

        public Builder chemTermsFilter(String chemTermsFilter) {
            this.chemTermsFilter = chemTermsFilter;
            return this;
        }

        public Builder chemTermsFilterConfig(String chemTermsFilterConfig) {
            this.chemTermsFilterConfig = chemTermsFilterConfig;
            return this;
        }

        public Builder ignoreCTExceptions(boolean ignoreCTExceptions) {
            this.ignoreCTExceptions = ignoreCTExceptions;
            return this;
        }

        public ChemTermsFilterOption build() {
            return new ChemTermsFilterOption(this);
        }
    }

    private ChemTermsFilterOption(Builder builder) {
        this.chemTermsFilter = builder.chemTermsFilter;
        this.chemTermsFilterConfig = builder.chemTermsFilterConfig;
        this.ignoreCTExceptions = builder.ignoreCTExceptions;
    }

    //default constructor for NULL
    private ChemTermsFilterOption() {
        chemTermsFilter = null;
        chemTermsFilterConfig = null;
        ignoreCTExceptions = false;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) {
            return true;
        }
        // Compares exact classes, which matches instanceof here since the class is final.
        if(o == null || !getClass().equals(o.getClass())) {
            return false;
        }
        ChemTermsFilterOption that = (ChemTermsFilterOption) o;
        // Guava's Objects.equal treats two null strings as equal, so unset fields compare as
        // equal.
        return Objects.equal(ignoreCTExceptions, that.ignoreCTExceptions)
                && Objects.equal(chemTermsFilter, that.chemTermsFilter)
                && Objects.equal(chemTermsFilterConfig, that.chemTermsFilterConfig);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, keeping equal instances at equal hash codes.
        return Objects.hashCode(ignoreCTExceptions, chemTermsFilter, chemTermsFilterConfig);
    }
}
