/*
 * Unchecked IllegalArgumentException subtype that carries a message and optionally a cause.
 */
package beldetia.sss.search;

public class UnsupportedQueryException extends IllegalArgumentException {

    private static final long serialVersionUID = 6255906179820229430L;

    public UnsupportedQueryException(String msg) {
        super(msg);
    }

    public UnsupportedQueryException(String msg, Exception e) {
        super(msg, e);
    }
}
