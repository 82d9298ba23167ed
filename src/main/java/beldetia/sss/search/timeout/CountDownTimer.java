package beldetia.sss.search.timeout;

import beldetia.sss.search.SearchTimeoutException;

/**
 * A time limit counting down a fixed number of milliseconds from the last {@link #start()} call
 * (or from its creation, if it was never started).
 */
public class CountDownTimer implements TimeLimit {

    private final int limitMillis;
    private long startNanos;

    /**
     * Creates a timer of the given length, started at once.
     *
     * @param limitMillis the allowed time in milliseconds
     */
    CountDownTimer(int limitMillis) {
        this.limitMillis = limitMillis;
        start();
    }

    /**
     * (Re)starts the count down from the full limit.
     */
    public void start() {
        startNanos = System.nanoTime();
    }

    /** {@inheritDoc} */
    @Override
    public void check() throws SearchTimeoutException {
        if ((System.nanoTime() - startNanos) / 1000000L > limitMillis) {
            throw new SearchTimeoutException("Search timed out after " + limitMillis + " ms.");
        }
    }
}
