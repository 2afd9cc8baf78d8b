/*
 * Runs each app-facing job end to end under Robolectric. A KrAppServer on localhost answers real
 * HTTPS requests, which $.ajax sends on background threads, and their callbacks are posted to the
 * main looper, which runs them when a test idles it. await and stopAfterAnswer drive that looper
 * while the network threads work. Every test builds its inputs through input, which wires in the
 * shared rendering and checker plus a listener that records events in heard, and then checks what
 * podsView, the progress bar and the latest toast show.
 */
package self.krapp.krapi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import self.krapp.server.KrAppServer;

/**
 * Each job through the library as an app joins it (README), against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class KrApiTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh server whose input ids
     * start at 0.
     */
    private final KrAppServer server = new KrAppServer();
    /**
     * Listener events in the order they arrived, each "ok" or "choicer".
     */
    private final List<String> heard = new ArrayList<>();
    private Activity act;
    private LinearLayout podsView;
    private ProgressBar progressBar;
    private KrApiRendering rendering;
    /**
     * One checker for every input a test makes, handed to each input through setChecker.
     */
    private KrApiChecker checker = new KrApiChecker();

    @Before
    public void setUp() throws Exception {
        // start reads its key from the javax.net.ssl.trustStore and trustStorePassword system
        // properties, so the test JVM must have both set.
        server.start(443);
        act = Robolectric.buildActivity(Activity.class).setup().get();
        podsView = new LinearLayout(act);
        // The horizontal style gives a bar whose max and progress the tests read.
        progressBar = new ProgressBar(act, null, android.R.attr.progressBarStyleHorizontal);
        rendering = new KrApiRendering(act, podsView, progressBar);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private KrApiInput input(KrApiConf conf) {
        KrApiInput input = new KrApiInput(act, conf);
        input.setInputListener(new KrApiInputListener() {
            @Override public void onAddOk() {
                heard.add("ok");
            }

            @Override public void onChoicer() {
                heard.add("choicer");
            }
        });
        input.setRendering(rendering);
        input.setChecker(checker);
        return input;
    }

    private static JSONObject data(String text) throws JSONException {
        return new JSONObject().put("text", text);
    }

    /** Runs the main looper, its clock at about the pace of real time, until done. */
    private static void await(Callable<Boolean> done) throws Exception {
        // Each round idles the looper 10 ms before checking, so callbacks posted in the meantime
        // run first, and then sleeps 10 ms for the network threads; 1000 rounds give up after
        // roughly 10 to 20 seconds.
        for (int i = 0; i < 1000; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private List<String> texts() {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < podsView.getChildCount(); i++) {
            // The cast holds for the choice buttons too, because Button extends TextView.
            texts.add(((TextView) podsView.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** The texts of the pods once the session that shows text is complete. */
    private List<String> shown(String text) throws Exception {
        // Both conditions are needed: GONE alone could still be left from an earlier session, and
        // the text shows that the expected pod was drawn.
        await(() -> progressBar.getVisibility() == View.GONE && texts().contains(text));
        return texts();
    }

    /** Stops the server once the answer to the last request waits on the main looper. */
    private void stopAfterAnswer() throws Exception {
        // The loop waits while the looper is idle, that is until a network thread has posted its
        // answer; stopping the server then makes every request that this answer's callback starts
        // fail.
        for (int i = 0; i < 1000 && shadowOf(getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        server.stop();
    }

    private void awaitToast(String text) throws Exception {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void sendInputShowsPods() throws Exception {
        KrApiInput input = input(new KrApiConf("text", true, false));
        input.addIfPossible(data("hello"), null);
        // No looper idling has happened yet, so addIfPossible shows this toast itself before any
        // answer arrives.
        assertEquals(act.getString(R.string.info_starting), ShadowToast.getTextOfLatestToast());

        // For "hello" the server's three pods give "input" then "hello", "upper" then "HELLO", and
        // "length" then "5", each title followed by its one sub-pod.
        assertTrue(shown("HELLO").containsAll(Arrays.asList("input", "hello", "upper", "length", "5")));
        assertEquals(Arrays.asList("ok"), heard);
        // These match the ads object in the server's ok answer, where show_ads is false and
        // use_blurred is true.
        assertFalse(input.showAds);
        assertTrue(input.useBlurred);
        // The maximum of 3 comes from the three pods, and the progress is 3 once each pod has a
        // status.
        assertEquals(3, progressBar.getMax());
        assertEquals(3, progressBar.getProgress());
    }

    @Test
    public void serverErrorToastsItsMessage() throws Exception {
        // An empty field makes the server answer with the error "Empty input", and that message is
        // shown as the toast text unchanged.
        input(new KrApiConf("text", true, false)).addIfPossible(data(""), null);
        awaitToast("Empty input");
        // With the server down the add request itself fails, which gives the retry toast, no pods
        // and no listener events.
        server.stop();
        input(new KrApiConf("text", true, false)).addIfPossible(data("hello"), null);
        awaitToast(act.getString(R.string.err_try_again));
        assertEquals(0, podsView.getChildCount());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void pollingStopsAfterAttemptLimitWhenPodsGetNoAnswer() throws Exception {
        input(new KrApiConf("text", true, false)).addIfPossible(data("hello"), null);
        stopAfterAnswer();
        // Running the queued ok answer starts the session, whose pod requests then fail against
        // the stopped server, so no pod ever gets a status.
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("ok"), heard);

        int attempts = act.getResources().getInteger(R.integer.krapi_checker_attempts);
        int timeout = act.getResources().getInteger(R.integer.krapi_checker_timeout);
        // After timeout times (attempts + 1) ms the checker has not yet given up, so the starting
        // toast is still the latest; one more timeout reaches the limit.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis((long) timeout * (attempts + 1)));
        assertEquals(act.getString(R.string.info_starting), ShadowToast.getTextOfLatestToast());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(timeout));
        assertEquals(act.getString(R.string.err_try_again), ShadowToast.getTextOfLatestToast());
        // onStopAttempts leaves the bar visible, and pods whose fetch failed were never filled, so
        // nothing is shown.
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(0, podsView.getChildCount());
    }

    @Test
    @Config(qualifiers = "tr")
    public void choicesShowButtonsAndTheClickedOneIsSent() throws Exception {
        KrApiInput input = input(new KrApiConf("text", true, false));
        // A field containing "|" makes the server answer choicer instead of ok, with the choices
        // "a" and "b" split at the "|".
        input.addIfPossible(data("a|b"), null);
        await(() -> podsView.getChildCount() == 2);
        assertEquals(Arrays.asList("a", "b"), texts());
        assertEquals(Arrays.asList("choicer"), heard);

        // The second button stores "b" under the key "text" and resends, and the server answers ok
        // with pods for "b", whose length is 1.
        podsView.getChildAt(1).performClick();
        assertTrue(shown("B").containsAll(Arrays.asList("b", "1")));
        assertEquals(Arrays.asList("choicer", "ok"), heard);
        assertTrue(input.withChoicer);

        // "c|d" asks for choices again, and stopping the server once that answer is queued makes
        // the following choicer request fail, for which the test expects the retry toast.
        input.updateInputData("text", "c|d");
        input.repeat();
        stopAfterAnswer();
        awaitToast(act.getString(R.string.err_try_again));
    }

    @Test
    public void redirectSendsToTheNewBasePodOnlyWhenAllowed() throws Exception {
        // The server has no base pod "words"; because redirector is true it answers redirector
        // with base pod "text" and its pods, and "hi" is then shown through those pods.
        KrApiConf conf = new KrApiConf("words", true, true);
        input(conf).addIfPossible(data("hi"), null);
        assertTrue(shown("HI").containsAll(Arrays.asList("hi", "2")));
        // The redirect leaves the base pod of the conf that was passed in unchanged.
        assertEquals("words", conf.getBasePod());

        // Without redirector the server answers with the error "Unknown pod words", which is shown
        // as the toast text unchanged.
        input(new KrApiConf("words", true, false)).addIfPossible(data("hi"), null);
        awaitToast("Unknown pod words");
    }

    @Test
    public void shareLinkCarriesTheSentFields() throws Exception {
        KrApiInput input = input(new KrApiConf("text", true, false));
        assertNull(input.getShareUri());
        input.addIfPossible(data("a b").put("lang", "en"), null);
        // The link can be read as soon as addIfPossible returns, before any answer arrives, and
        // the space in "a b" is encoded as %20.
        assertEquals("https://krapp.example/share?text=a%20b&lang=en", input.getShareUri().toString());
        // Waiting for the pods lets this send finish before the test ends.
        shown("A B");
    }

    @Test
    public void editedInputIsSentAgain() throws Exception {
        KrApiInput input = input(new KrApiConf("text", true, false));
        input.addIfPossible(data("hello"), null);
        shown("HELLO");
        input.updateInputData("text", "world");
        // repeat sends the edited data as a new input, and its session clears the old views, so
        // "hello" is gone.
        input.repeat();
        List<String> texts = shown("WORLD");
        assertTrue(texts.containsAll(Arrays.asList("world", "5")));
        assertFalse(texts.contains("hello"));
        // The share link follows the edited data.
        assertEquals("world", input.getShareUri().getQueryParameter("text"));
    }

    @Test
    public void podWithoutSubpodsKeepsItsTitleAndThrows() {
        KrApiPod pod = new KrApiPod("upper", "0");
        try {
            // The title is stored before the missing "subpods" throws, so that partial data stays
            // on the pod.
            pod.fillFromRemoteData(new JSONObject().put("title", "Upper"));
            fail();
        } catch (JSONException e) {
            assertEquals("Upper", pod.getTitle());
        }
    }

    @Test
    public void sessionIsCompleteWhenEveryPodHasAStatusAndSuccessfulWhenOneSucceeded() {
        // A null input works here because only createAll reads it.
        KrApiSession session = new KrApiSession(act, null, new KrApiConf("text", true, false));
        KrApiPod failed = new KrApiPod("input", "0");
        KrApiPod waiting = new KrApiPod("upper", "0");
        // The pods are added straight into the live list that getPods returns, so createAll and
        // its requests are skipped.
        session.getPods().addAll(Arrays.asList(failed, waiting));
        failed.setStatusError();
        // One pod still has no status, so the session is not complete, and an error status does
        // not count as a success.
        assertFalse(session.isComplete());
        assertFalse(session.isSuccess());
        waiting.setStatusOK();
        // An error status counts toward completeness, and a single OK pod makes the whole session
        // successful.
        assertTrue(session.isComplete());
        assertTrue(session.isSuccess());
    }
}
