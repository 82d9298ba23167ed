/* Working replacement for the toolkit's homology structure classifier type (beldetia.enumeration.homology.HomologyPropertyStructureClassifier),
   written from its callers in beldetia SSS: the callers only implement it and pass it on, so it declares nothing. */
package beldetia.enumeration.homology;

/**
 * A source of structure data (the matched part of a homology group) that homology properties are checked against.
 */
public interface HomologyPropertyStructureClassifier {
}
