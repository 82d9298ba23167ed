/* Working replacement for the toolkit's document (beldetia.struc.MDocument), written from its callers in beldetia SSS. */
package beldetia.struc;

/**
 * A document holding a molecule. Query properties live on the atoms, so a document adds nothing to a search
 * and keeps nothing.
 */
public class MDocument {

    /**
     * Creates a document for a molecule.
     * @param m the molecule
     */
    public MDocument(Molecule m) {
    }
}
