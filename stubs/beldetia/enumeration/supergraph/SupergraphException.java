/* Working replacement for the toolkit's Supergraph error (beldetia.enumeration.supergraph.SupergraphException), written from its callers in beldetia SSS. */
package beldetia.enumeration.supergraph;

/**
 * Thrown when a Supergraph cannot be built or expanded.
 */
public class SupergraphException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * @param message what cannot be built
     */
    public SupergraphException(String message) {
        super(message);
    }
}
