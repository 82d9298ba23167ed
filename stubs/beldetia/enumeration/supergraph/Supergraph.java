/* Working replacement for the toolkit's Supergraph (beldetia.enumeration.supergraph.Supergraph), written from its callers in beldetia SSS.
   Real: isMarkushMolecule, which every search asks. Building a Supergraph, its node tree and its expansion are not available:
   the constructors and the instance methods throw UnsupportedOperationException. */
package beldetia.enumeration.supergraph;

import beldetia.enumeration.ExpansionUtil;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.struc.Molecule;

/**
 * All the alternatives of a Markush structure in one graph: each R-group member attached at each R atom, atom lists as concrete
 * atoms, bonds with their Markush bond types, and a node tree telling which choice each atom belongs to.
 */
public class Supergraph extends Molecule {

    private static UnsupportedOperationException notAvailable() {
        return new UnsupportedOperationException("Supergraph: not available");
    }

    /**
     * Creates an empty Supergraph, to be filled by {@link #setMolecule(Molecule, boolean)}.
     * @throws SupergraphException if it cannot be created
     */
    public Supergraph() throws SupergraphException {
        throw notAvailable();
    }

    /**
     * Builds the Supergraph of a Markush structure (as a target).
     * @param markush the Markush structure
     * @throws SupergraphException if it cannot be built
     */
    public Supergraph(Molecule markush) throws SupergraphException {
        throw notAvailable();
    }

    /**
     * Tells whether a molecule is a Markush structure: a Supergraph, or a molecule with R-groups, atom lists, bond lists, link nodes,
     * repetition ranges, multicentre S-groups (see {@link ExpansionUtil#isMarkushMoleculeExceptHomology(Molecule)}) or homology groups.
     * @param mol the molecule
     * @return true for a Markush structure
     */
    public static boolean isMarkushMolecule(Molecule mol) {
        return mol instanceof Supergraph
                || ExpansionUtil.isMarkushMoleculeExceptHomology(mol)
                || HomologyConstants.containsHomology(mol);
    }

    /**
     * Builds the Supergraph of a Markush structure.
     * @param markush the Markush structure
     * @param isTarget true for a target, false for a query
     * @throws SupergraphException if it cannot be built
     */
    public void setMolecule(Molecule markush, boolean isTarget) throws SupergraphException {
        throw notAvailable();
    }

    /**
     * @return the Markush structure the Supergraph was built from
     */
    public Molecule getMolecule() {
        throw notAvailable();
    }

    /**
     * @param homology true to count homology groups as Markush features
     * @return true if building the Supergraph expanded a Markush feature
     */
    public boolean hasExpandedMarkushFeature(boolean homology) {
        throw notAvailable();
    }

    /**
     * Expands the choices used by a hit into a molecule; the hit is rewritten in place to the atoms of the result.
     * @param options expansion options (null for the defaults)
     * @param hit Supergraph atom index per query atom
     * @param aromatize true to aromatize the result
     * @param keepMarkush true to keep the unused Markush features
     * @return the expanded molecule
     * @throws SupergraphException if the expansion fails
     */
    public Molecule expand(Object options, int[] hit, boolean aromatize, boolean keepMarkush) throws SupergraphException {
        throw notAvailable();
    }

    /** @param sg a Supergraph atom index @return the graph union index of the Markush atom it comes from */
    public int getOrigAtomIndex(int sg) {
        throw notAvailable();
    }

    /** @param sg a Supergraph atom index @return the graph union index of the atom before homology conversion */
    public int getHomologyConvertedIndex(int sg) {
        throw notAvailable();
    }

    /** @param sg a Supergraph atom index @return the graph union indexes from the outermost level down to the atom */
    public int[] getGraphUnionWalk(int sg) {
        throw notAvailable();
    }

    /** @param sg a Supergraph atom index @return the node id of the atom */
    public int getID(int sg) {
        throw notAvailable();
    }

    /** @param id a node id @return the parent node id, -1 at the top */
    public int getParentIDByID(int id) {
        throw notAvailable();
    }

    /** @param sg a Supergraph atom index @return the parent node id, -1 for the root scaffold */
    public int getParentID(int sg) {
        throw notAvailable();
    }

    /** @param id a node id @return which alternative of its parent the node is */
    public int getGroupByID(int id) {
        throw notAvailable();
    }

    /** @param id a node id @return the child node ids (empty for a leaf) */
    public int[] getChildrenIDs(int id) {
        throw notAvailable();
    }

    /** @param id a leaf node id @return its Supergraph atom index */
    public int getAtomIndex(int id) {
        throw notAvailable();
    }

    /** @param id a node id @return the graph union index of its atom, -1 for a node without atom */
    public int getOrigAtomIndexByID(int id) {
        throw notAvailable();
    }

    /** @param sg a Supergraph atom index @return the user-defined parent node id, -1 if none */
    public int getUserDefParentID(int sg) {
        throw notAvailable();
    }

    /** @param a a Supergraph atom index @param b another @return true if both can occur in one enumerated structure */
    public boolean isCompatible(int a, int b) {
        throw notAvailable();
    }

    /** @param sg a Supergraph atom index @return true if its aromaticity depends on the Markush choices */
    public boolean isAmbiguousAromaticAtom(int sg) {
        throw notAvailable();
    }

    /** @param a a Supergraph atom index @param b another @return true if the aromaticity of their bond depends on the choices */
    public boolean isAmbiguousAromaticBond(int a, int b) {
        throw notAvailable();
    }

    /** @param sg a Supergraph atom index @return its valence, -2 if ambiguous */
    public int getValence(int sg) {
        throw notAvailable();
    }
}
