/*
 * KrApiRendering implements these callbacks and registers itself through the checker's
 * setCheckListener before runChecker starts polling.
 */
package self.krapp.krapi;

/**
 * Hears each poll of a KrApiChecker and how the polling ends.
 */
public interface KrApiCheckerListener {
    void onNext(KrApiSession session);

    void onTick(KrApiSession session);

    void onSessionSuccess();

    void onComplete();

    void onStopAttempts();
}
