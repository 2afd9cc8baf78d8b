/*
 * Sends an input to the remote API's add endpoint and turns the JSON answer into the next step. An
 * ok answer stores the input id and pods in the shared KrApiConf and starts a KrApiSession through
 * the rendering. A choicer answer runs a KrApiChoicer whose choices the rendering shows, and a
 * redirector answer restarts the flow with a new KrApiInput on a derived conf. Connection settings
 * live in static fields that each constructor overwrites, and the static get, result and
 * onNoAnswer helpers reuse them. setInputListener, setRendering and setChecker must be called
 * before addIfPossible.
 */
package self.krapp.krapi;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import self.philbrown.droidQuery.$;
import self.philbrown.droidQuery.AjaxOptions;
import self.philbrown.droidQuery.Function;
import self.philbrown.droidQuery.Headers;

public class KrApiInput {

    /**
     * These static settings are shared by every instance and by get. Constructing any KrApiInput
     * replaces them, including the sub-input built for a redirector answer.
     */
    private static String base_url;
    private static String version;
    private static String lang;
    private static String format;
    private static String graph_format;
    private static int timeout;
    private static Boolean choicer;
    private static Boolean redirector;
    private static Boolean use_unicode;
    private static Boolean use_latex;
    private static String ua;
    private String base_pod;
    private KrApiConf conf;
    private String inputId;
    private Activity act;
    private static String share_scheme;
    private static String share_host;
    private static String share_path;
    /**
     * When false, the next add request asks for no choicer. The success handler sets it back to
     * true after each answer it handles.
     */
    public Boolean withChoicer;
    private KrApiInputListener inputListener;
    private KrApiRendering krApiRendering;
    private KrApiChecker krApiChecker;
    /**
     * Holds the last input that produced a request. It is null until addIfPossible succeeds and is
     * read by repeat, getShareUri and updateInputData.
     */
    private JSONObject input_data;
    private static String err_invalid_input;
    private static String err_try_again;
    private static String info_starting;
    /**
     * Overwritten from the ads block of an ok answer when that block is present.
     */
    public Boolean showAds = true;
    public Boolean useBlurred = false;

    public KrApiInput(Activity act, KrApiConf conf) {
        base_url = act.getString(R.string.krapi_base_url);
        version = act.getString(R.string.krapi_version);
        lang = Locale.getDefault().getLanguage();
        format = act.getString(R.string.krapi_format);
        graph_format = act.getString(R.string.krapi_graph_format);
        // The "{}" in the user agent template becomes the device language code, e.g. "en".
        ua = act.getString(R.string.krapi_user_agent).replace("{}", Locale.getDefault().getLanguage());
        this.conf = conf;
        base_pod = conf.getBasePod();
        choicer = conf.withChoicer();
        redirector = conf.withRedirector();
        use_unicode = act.getResources().getBoolean(R.bool.krapi_use_unicode);
        use_latex = act.getResources().getBoolean(R.bool.krapi_use_latex);
        timeout = act.getResources().getInteger(R.integer.krapi_conn_timeout);
        share_scheme = act.getString(R.string.share_scheme);
        share_host = act.getString(R.string.share_host);
        share_path = act.getString(R.string.share_path);
        this.act = act;
        withChoicer = true;
        input_data = null;

        err_invalid_input = act.getString(R.string.err_invalid_input);
        err_try_again = act.getString(R.string.err_try_again);
        info_starting = act.getString(R.string.info_starting);
    }

    /**
     * Success here means only that the request URL was built and sent, since the answer arrives
     * later in add's callback. On a build failure the invalid input message is toasted and the
     * stored input_data stays unchanged.
     */
    public void addIfPossible(JSONObject input_data, JSONArray pod_states) {
        boolean success = true;
        try {
            add(input_data, pod_states);
        } catch (KrApiException e) {
            success = false;
            $.with(act).toast(e.getMessage(), Toast.LENGTH_SHORT);
        }
        if (success) {
            this.input_data = input_data;
            $.with(act).toast(info_starting, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Builds the add URL and fires an asynchronous GET. onSuccess parses the answer, and
     * onNoAnswer handles a request that gets none.
     */
    private void add(JSONObject input_data, JSONArray pod_states) throws KrApiException {
        Function onSuccess = new Function() {
            @Override public void invoke($ $, Object... args) {
                // args[0] is the response already parsed as a JSONObject, because dataType is
                // json.
                JSONObject response = (JSONObject) args[0];
                try {
                    _invoke(response);
                } catch (KrApiException e) {
                    // Any KrApiException from parsing becomes a short toast, so a malformed or
                    // error answer reaches no listener.
                    $.toast(e.getMessage(), Toast.LENGTH_SHORT);
                }
            }

            private void _invoke(JSONObject response) throws KrApiException {
                String status;
                try {
                    status = response.getString("status");
                } catch (JSONException e) {
                    throw new KrApiException(err_try_again);
                }

                // The status is trimmed and upper-cased before matching, so " ok " maps to OK.
                KrApiRemoteStatus rstatus = KrApiRemoteStatus.valueOf(status.trim().toUpperCase(Locale.ROOT));
                boolean is_error = (rstatus == KrApiRemoteStatus.ERROR);
                boolean is_ok = (rstatus == KrApiRemoteStatus.OK);
                boolean is_choicer = (rstatus == KrApiRemoteStatus.CHOICER);
                boolean is_redirector = (rstatus == KrApiRemoteStatus.REDIRECTOR);

                // A redirector answer is followed only when the conf allows redirects. Otherwise
                // it falls through to the final else and shows err_try_again.
                if (is_redirector && redirector) {
                    String base_pod_id;
                    try {
                        base_pod_id = response.getJSONObject("result").getString("base_pod");
                    } catch (JSONException e) {
                        throw new KrApiException(err_try_again);
                    }
                    JSONArray rpods_arr;
                    try {
                        rpods_arr = response.getJSONObject("result").getJSONArray("pods");
                    } catch (JSONException e) {
                        throw new KrApiException(err_try_again);
                    }
                    List<String> rpods = new ArrayList<>();
                    for (int i = 0; i < rpods_arr.length(); i++) {
                        try {
                            rpods.add(rpods_arr.getString(i));
                        } catch (JSONException e) {
                            throw new KrApiException(err_try_again);
                        }
                    }

                    // input_data in the result may be a JSON object or an array, so both reads are
                    // tried. Only the one matching its type succeeds, and neither succeeding is an
                    // error.
                    JSONObject rinput_data = null;
                    JSONArray rinput_arr_data = null;
                    try {
                        rinput_data = response.getJSONObject("result").getJSONObject("input_data");
                    } catch (JSONException e) {
                        // ничего не делаем
                    }

                    try {
                        rinput_arr_data = response.getJSONObject("result").getJSONArray("input_data");
                    } catch (JSONException e) {
                        // ничего не делаем
                    }

                    if (rinput_data == null && rinput_arr_data == null) {
                        throw new KrApiException(err_try_again);
                    }

                    String[] availPods = rpods.toArray(new String[rpods.size()]);
                    // The redirected flow gets a KrApiConf built from this one, with the returned
                    // base pod and pods, and reuses this instance's listener, rendering and
                    // checker. An object input_data is sent as the input, and an array is sent as
                    // pod states.
                    KrApiConf sub_k_conf = new KrApiConf(conf);
                    sub_k_conf.setBasePod(base_pod_id);
                    sub_k_conf.setAvailPods(availPods);


                    KrApiInput krApiInput = new KrApiInput(act, sub_k_conf);
                    krApiInput.setInputListener(inputListener);
                    krApiInput.setRendering(krApiRendering);
                    krApiInput.setChecker(krApiChecker);
                    krApiInput.addIfPossible(rinput_data, rinput_arr_data);
                } else if (is_error) {
                    String error;
                    try {
                        error = response.getString("error");
                    } catch (JSONException e) {
                        throw new KrApiException(err_try_again);
                    }
                    // The server's own error text is thrown, so the toast in invoke shows it.
                    throw new KrApiException(error);
                } else if (is_ok) {
                    try {
                        inputId = response.getJSONObject("result").getString("input_id");
                    } catch (JSONException e) {
                        throw new KrApiException(err_try_again);
                    }
                    JSONArray pods_arr;
                    try {
                        pods_arr = response.getJSONObject("result").getJSONArray("pods");
                    } catch (JSONException e) {
                        throw new KrApiException(err_try_again);
                    }
                    List<String> pods = new ArrayList<>();
                    for (int i = 0; i < pods_arr.length(); i++) {
                        try {
                            pods.add(pods_arr.getString(i));
                        } catch (JSONException e) {
                            throw new KrApiException(err_try_again);
                        }
                    }

                    String[] availPods = pods.toArray(new String[pods.size()]);
                    // Writes the pod list into the shared conf, which the KrApiSession built below
                    // receives.
                    conf.setAvailPods(availPods);

                    // The ads block is optional. If show_ads is read but use_blurred is missing,
                    // showAds changes while useBlurred keeps its previous value.
                    try {
                        showAds = response.getJSONObject("result").getJSONObject("ads").getBoolean("show_ads");
                        useBlurred = response.getJSONObject("result").getJSONObject("ads").getBoolean("use_blurred");
                    } catch (JSONException e) {
                        // ничего не делаем
                    }
                } else if (is_choicer) {
                    try {
                        inputId = response.getJSONObject("result").getString("input_id");
                    } catch (JSONException e) {
                        throw new KrApiException(err_try_again);
                    }
                } else {
                    // This covers statuses with no other branch, and redirector answers when
                    // redirects are off.
                    throw new KrApiException(err_try_again);
                }

                // Follow-up work runs only after the parse above finished without throwing, so an
                // incomplete answer starts no session or choicer.
                if (is_ok) {
                    KrApiSession krApiSession = new KrApiSession(act, KrApiInput.this, conf);
                    krApiSession.clearPods();
                    krApiSession.createAll();
                    krApiRendering.createSession(krApiSession, krApiChecker);
                    krApiRendering.setCountOnProgressBar();
                    inputListener.onAddOk();
                } else if (is_choicer) {
                    final KrApiChoicer krapiChoicer = new KrApiChoicer(act, KrApiInput.this);
                    krapiChoicer.setChoiceListener(new KrApiChoicerListener() {
                        @Override
                        public void onComplete() {
                            krApiRendering.showChoices(krapiChoicer, KrApiInput.this);
                        }
                    });
                    // onChoicer is called as soon as run returns, while the choices are shown only
                    // from the choicer's onComplete callback.
                    krapiChoicer.run();
                    inputListener.onChoicer();
                }

                // Restoring the default makes a caller's withChoicer = false apply to a single
                // request. An error answer throws before this point and leaves the flag unchanged.
                if (!withChoicer) {
                    withChoicer = true;
                }
            }
        };

        String url;
        try {
            url = getAddUrl(input_data, pod_states);
        } catch (JSONException e) {
            throw new KrApiException(err_invalid_input);
        }

        Headers headers = new Headers().user_agent(ua).if_modified_since(null);

        // The configured timeout is multiplied by 1000, so 15 becomes 15000 for the request.
        $.ajax(new AjaxOptions()
                .url(url)
                .headers(headers)
                .timeout(timeout * 1000)
                .context(act)
                .type("GET")
                .dataType("json")
                .error(onNoAnswer)
                .success(onSuccess).ifModified(false));
    }

    private String getAddUrl(JSONObject input_data, JSONArray pod_states) throws JSONException {
        String inp = null;
        if (input_data != null) {
            inp = input_data.toString();
        } else if (pod_states != null) {
            inp = pod_states.toString();
        }
        // A choicer is requested only when both this instance's flag and the conf allow it.
        Boolean use_choicer = this.withChoicer && choicer;

        TelephonyManager manager = (TelephonyManager) act.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM country code travels with the other settings inside the JSON conf parameter.
        String country = manager.getSimCountryIso();
        String conf_inp = new JSONObject()
                .put("lang", lang)
                .put("format", format)
                .put("graph_format", graph_format)
                .put("img_width", 3)
                .put("choicer", use_choicer)
                .put("redirector", redirector)
                .put("use_unicode", use_unicode)
                .put("use_latex", use_latex)
                .put("country", country)
                .toString();

        Uri.Builder builder = new Uri.Builder()
                .scheme("https").authority(base_url)
                .appendPath(version)
                .appendPath("add")
                .appendPath("input")
                .appendPath("")
                .appendQueryParameter("pod", base_pod)
                .appendQueryParameter("input", inp)
                .appendQueryParameter("conf", conf_inp);

        return builder.build().toString();
    }

    /**
     * Shows err_try_again when a request gets no answer, e.g. on a timeout or with no network.
     */
    static final Function onNoAnswer = new Function() {
        @Override public void invoke($ $, Object... args) {
            $.toast(err_try_again, Toast.LENGTH_SHORT);
        }
    };

    /**
     * Sends GET {base_url}/{version}/get/{what}/ with the query params (name, value, ...) as add
     * does, for a session's pods and a choicer. error (or null) runs when no answer comes.
     */
    static void get(Activity act, String what, Function success, Function error, String... params) {
        // A KrApiInput must have been constructed first, since base_url, version, ua and timeout
        // are the statics its constructor sets.
        Uri.Builder builder = new Uri.Builder()
                .scheme("https").authority(base_url)
                .appendPath(version)
                .appendPath("get")
                .appendPath(what)
                .appendPath("");
        // params are read as name/value pairs, so ("a","1","b","2") gives ?a=1&b=2. An odd count
        // makes params[i + 1] run past the end of the array.
        for (int i = 0; i < params.length; i += 2) {
            builder.appendQueryParameter(params[i], params[i + 1]);
        }

        $.ajax(new AjaxOptions()
                .url(builder.build().toString())
                .headers(new Headers().user_agent(ua).if_modified_since(null))
                .timeout(timeout * 1000)
                .context(act)
                .type("GET")
                .dataType("json")
                .error(error)
                .success(success).ifModified(false));
    }

    /**
     * The result of an "ok" answer; any other answer throws.
     */
    static JSONObject result(JSONObject response) throws JSONException {
        // Unlike add's status check, this match is exact and case-sensitive. A missing error field
        // gives an empty message.
        if (!response.getString("status").equals("ok")) {
            throw new JSONException(response.optString("error"));
        }
        return response.getJSONObject("result");
    }

    public Uri getShareUri() {
        if (input_data == null) {
            return null;
        }
        Uri.Builder builder = new Uri.Builder()
                .scheme(share_scheme)
                .authority(share_host)
                .appendPath(share_path);

        for (Iterator<String> iter = input_data.keys(); iter.hasNext(); ) {
            String key = iter.next();
            String val = null;
            try {
                val = input_data.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            builder = builder.appendQueryParameter(key, val);
        }
        return builder.build();
    }

    public String getInputId() {
        return inputId;
    }

    public void setInputListener(KrApiInputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setRendering(KrApiRendering krApiRendering) {
        this.krApiRendering = krApiRendering;
    }

    public void setChecker(KrApiChecker krApiChecker) {
        this.krApiChecker = krApiChecker;
    }

    /**
     * Resends the stored input with no pod states and the current withChoicer flag. The stored
     * input is null before a successful add.
     */
    public void repeat() {
        addIfPossible(input_data, null);
    }

    /**
     * Needs a stored input from a successful addIfPossible. The change shows up in the next repeat
     * and in getShareUri.
     */
    public void updateInputData(String key, String val) {
        try {
            input_data.put(key, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
