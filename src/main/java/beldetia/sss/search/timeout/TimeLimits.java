package beldetia.sss.search.timeout;

/**
 * Factory of search time limits.
 */
public final class TimeLimits {

    private TimeLimits() {
    }

    /**
     * Creates a timer that expires the given number of milliseconds after its last start.
     *
     * @param limitMillis the allowed time in milliseconds
     * @return the timer, already started
     */
    public static CountDownTimer countDownFrom(int limitMillis) {
        return new CountDownTimer(limitMillis);
    }
}
