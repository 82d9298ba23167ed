/* Working replacement for the toolkit's atom type constants (beldetia.util.AtomTypeConstants), written from its callers in beldetia SSS:
   the callers only implement it and use literal atom numbers, so it declares nothing. */
package beldetia.util;

/**
 * Marker interface of the atom type constants; the search code uses the atom numbers as literals.
 */
public interface AtomTypeConstants {
}
