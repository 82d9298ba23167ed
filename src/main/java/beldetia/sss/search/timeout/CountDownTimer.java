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

    /**
     * Returns the length of the limit.
     *
     * @return the limit in milliseconds
     */
    public int getLimitMillis() {
        return limitMillis;
    }

    /**
     * Returns the milliseconds passed since the last start.
     *
     * @return the elapsed time in milliseconds
     */
    public long getElapsedMillis() {
        return (System.nanoTime() - startNanos) / 1000000L;
    }

    /** {@inheritDoc} */
    @Override
    public boolean isExpired() {
        return getElapsedMillis() > limitMillis;
    }

    /** {@inheritDoc} */
    @Override
    public void check() throws SearchTimeoutException {
        if (isExpired()) {
            throw new SearchTimeoutException("Search timed out after " + limitMillis + " ms.");
        }
    }
}
