/*
 * Polls a KrApiSession on a Handler every krapi_checker_timeout milliseconds and reports each poll
 * to the listener. While the session is running, it calls onNext and onTick. It calls
 * onSessionSuccess on every poll where the session reports success. Once the session completes, it
 * calls onComplete and then a final onTick. setCheckListener must come before the first poll
 * fires.
 */
package self.krapp.krapi;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

public class KrApiChecker {
    private KrApiCheckerListener checkListener;

    public void runChecker(final Activity act, final KrApiSession session) {
        final Integer timeout = act.getResources().getInteger(R.integer.krapi_checker_timeout);
        final Integer attempts = act.getResources().getInteger(R.integer.krapi_checker_attempts);
        // new Handler() binds to the calling thread's Looper, so runChecker must be called on a
        // thread that has one, such as the UI thread.
        final Handler handler = new Handler();
        // A one-element array lets the anonymous Runnable keep its count across reposts.
        final Integer[] counter = {0};
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs with counts 0 through attempts repost. With attempts 3 there are four
                // incomplete polls, and the fifth run calls onStopAttempts.
                if (counter[0] > attempts) {
                    Log.d("KrApiChecker", "Stop Handler on MAX Attempts");
                    handler.removeCallbacksAndMessages(null);
                    checkListener.onStopAttempts();
                    return;
                }

                boolean complete = session.isComplete();
                if (session.isSuccess()) {
                    checkListener.onSessionSuccess();
                }
                if (complete) {
                    Log.d("KrApiChecker", "Stop Handler");
                    handler.removeCallbacksAndMessages(null);
                    checkListener.onComplete();
                    checkListener.onTick(session);
                } else {
                    handler.postDelayed(this, timeout);
                    if (checkListener != null) {
                        checkListener.onNext(session);
                    }
                    counter[0]++;
                    checkListener.onTick(session);
                }
            }
        }, timeout);
    }

    public void setCheckListener(KrApiCheckerListener checkListener) {
        this.checkListener = checkListener;
    }
}
