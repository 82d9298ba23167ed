package beldetia.sss.search;

/**
 * Thrown when the parity of a stereo centre cannot be evaluated yet, because some of its neighbours
 * are implicit hydrogens that are not mapped. The message holds the number of these implicit hydrogens.
 */
public class ParityCannotBeEvaluatedYetException extends Exception {

    private static final long serialVersionUID = 3581349025571339081L;

    /**
     * Creates the exception.
     *
     * @param message the number of the implicit hydrogens, as a decimal string
     */
    public ParityCannotBeEvaluatedYetException(String message) {
        super(message);
    }
}
