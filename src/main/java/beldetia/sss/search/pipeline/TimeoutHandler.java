/*
 * Calls start on the countdown timer at the beginning of every findNextHit, before the delegate
 * searches; every other call goes straight to the delegate.
 */
package beldetia.sss.search.pipeline;

import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.timeout.CountDownTimer;

public class TimeoutHandler extends AbstractDelegatorSearchElement {
    private CountDownTimer timer;

    public TimeoutHandler(CountDownTimer timer, BaseMolSearchPipelineElement delegate) {
        super(delegate);
        this.timer = timer;
    }

    @Override
    public SearchHit findNextHit() throws SearchException {
        timer.start();
        return super.findNextHit();
    }
}
