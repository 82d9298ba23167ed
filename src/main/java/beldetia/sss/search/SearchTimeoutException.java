/*
 * A SearchException subtype that adds no state; each of its four constructors passes its message
 * and cause unchanged to the matching superclass constructor.
 */
package beldetia.sss.search;

public class SearchTimeoutException extends SearchException {
    private static final long serialVersionUID = -78126823565453833L;

    public SearchTimeoutException() {
        super();
    }

    public SearchTimeoutException(String s) {
        super(s);
    }

    public SearchTimeoutException(String s, Throwable t) {
        super(s, t);
    }

    public SearchTimeoutException(Throwable t) {
        super(t);
    }

}
