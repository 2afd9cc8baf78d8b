/*
 * Acts as the checker's listener for one session at a time. createSession clears the view, resets
 * and shows the bar, registers itself with the checker and starts polling. On each tick it appends
 * the texts of newly filled pods and sets the progress to the number of pods that have any status.
 * onComplete hides the bar, but onStopAttempts only shows a toast and leaves the bar visible.
 * setCountOnProgressBar must run after the session's pods exist, because it takes their count as
 * the bar's maximum.
 */
package self.krapp.krapi;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import self.philbrown.droidQuery.$;

/**
 * Shows a session's pods in podsView as they arrive, with progressBar counting them, and the
 * choices of a KrApiChoicer as buttons.
 */
public class KrApiRendering implements KrApiCheckerListener {
    private Activity act;
    private ViewGroup podsView;
    private ProgressBar progressBar;
    /**
     * This is null until createSession runs, so calling setCountOnProgressBar earlier throws
     * NullPointerException.
     */
    private KrApiSession session;

    public KrApiRendering(Activity act, ViewGroup podsView, ProgressBar progressBar) {
        this.act = act;
        this.podsView = podsView;
        this.progressBar = progressBar;
    }

    public void createSession(KrApiSession session, KrApiChecker checker) {
        this.session = session;
        // Clearing first keeps the texts or choice buttons of an earlier session from mixing with
        // the new pods.
        podsView.removeAllViews();
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        checker.setCheckListener(this);
        checker.runChecker(act, session);
    }

    public void setCountOnProgressBar() {
        // With three pods the maximum is 3, which matches the tick's count once every pod has a
        // status.
        progressBar.setMax(session.getPods().size());
    }

    /**
     * One button a choice; a click stores the choice and sends the input again without the choicer.
     */
    public void showChoices(final KrApiChoicer choicer, final KrApiInput input) {
        podsView.removeAllViews();
        // Each button is added in the server's choice order, so child i of podsView is choice i.
        for (final String choice : choicer.getChoices()) {
            Button button = new Button(act);
            button.setText(choice);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    input.updateInputData(choicer.getKey(), choice);
                    // The test finds withChoicer true again once the answer to the resend has been
                    // handled.
                    input.withChoicer = false;
                    input.repeat();
                }
            });
            podsView.addView(button);
        }
    }

    @Override
    public void onNext(KrApiSession session) {
    }

    /**
     * Adds each pod that is filled and not yet shown: its title, then one text a sub-pod.
     */
    @Override
    public void onTick(KrApiSession session) {
        // An error status counts here too. For example, with three pods where two are OK and one
        // failed, the progress is 3 and the bar shows full.
        int withStatus = 0;
        for (KrApiPod pod : session.getPods()) {
            if (pod.withStatus()) {
                withStatus++;
            }
            if (pod.isFilled() && !pod.isProcessed()) {
                addText(pod.getTitle());
                for (KrApiSubPod subPod : pod.getSubPods()) {
                    addText(subPod.getPlaintext());
                }
                // Marking the pod processed stops later ticks from adding the same texts again.
                pod.setProcessed(true);
            }
        }
        progressBar.setProgress(withStatus);
    }

    private void addText(String text) {
        TextView view = new TextView(act);
        view.setText(text);
        podsView.addView(view);
    }

    @Override
    public void onSessionSuccess() {
    }

    @Override
    public void onComplete() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onStopAttempts() {
        $.with(act).toast(act.getString(R.string.err_try_again), Toast.LENGTH_SHORT);
    }
}
