/*
 * Asks the server's choicer request, through KrApiInput.get with the input's id, for one input
 * data key and a list of choice strings. It stores them in fields and then calls the listener's
 * onComplete, after which getKey and getChoices hold the answer. setChoiceListener must be called
 * before the answer arrives, since the callback calls onComplete on the listener directly.
 */
package self.krapp.krapi;

import android.app.Activity;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import self.philbrown.droidQuery.$;
import self.philbrown.droidQuery.Function;

/**
 * Fetches the choices that the server offers for an input: the input data key and its values.
 */
public class KrApiChoicer {
    private Activity act;
    private KrApiInput input;
    private KrApiChoicerListener choiceListener;
    private String key;
    /**
     * The list is appended to on each answer and never cleared, so a second run adds its choices
     * after the first run's choices.
     */
    private List<String> choices = new ArrayList<>();

    public KrApiChoicer(Activity act, KrApiInput input) {
        this.act = act;
        this.input = input;
    }

    public void run() {
        // KrApiInput.onNoAnswer goes where KrApiSession passes null, and the input id is sent as
        // the input_id parameter.
        KrApiInput.get(act, "choicer", new Function() {
            @Override public void invoke($ $, Object... args) {
                try {
                    // A missing "key" or "choices" throws JSONException, which leads to the toast.
                    JSONObject result = KrApiInput.result((JSONObject) args[0]);
                    key = result.getString("key");
                    JSONArray arr = result.getJSONArray("choices");
                    for (int i = 0; i < arr.length(); i++) {
                        choices.add(arr.getString(i));
                    }
                } catch (JSONException e) {
                    // On a malformed answer onComplete is never called, key may stay null, and any
                    // choices read before the failure stay in the list.
                    $.toast(act.getString(R.string.err_try_again), Toast.LENGTH_SHORT);
                    return;
                }
                choiceListener.onComplete();
            }
        }, KrApiInput.onNoAnswer, "input_id", input.getInputId());
    }

    public void setChoiceListener(KrApiChoicerListener choiceListener) {
        this.choiceListener = choiceListener;
    }

    public String getKey() {
        return key;
    }

    public List<String> getChoices() {
        return choices;
    }
}
