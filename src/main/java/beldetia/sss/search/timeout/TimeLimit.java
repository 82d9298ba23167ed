package beldetia.sss.search.timeout;

import beldetia.sss.search.SearchTimeoutException;

/**
 * A time limit of a search. Searchers poll it while they run.
 */
public interface TimeLimit {

    /**
     * Checks the limit.
     *
     * @throws SearchTimeoutException if the time limit has been exceeded
     */
    void check() throws SearchTimeoutException;
}
