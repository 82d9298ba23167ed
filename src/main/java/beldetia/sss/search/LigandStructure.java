/*
 * Two-valued classification of a ligand structure.
 */
package beldetia.sss.search;

public enum LigandStructure {
    SYMMETRIC, ASYMMETRIC
}
