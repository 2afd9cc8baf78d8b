/*
 * Holds the pods of one input's session. createAll starts one asynchronous request for each pod
 * name in the conf, and each answer fills its own pod and sets that pod's status. A poller reads
 * isComplete and isSuccess in the meantime. pods is the live list, shared with callers through
 * getPods, and clearPods empties it.
 */
package self.krapp.krapi;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import self.philbrown.droidQuery.$;
import self.philbrown.droidQuery.Function;

/**
 * The pods that the server answered for one input, each fetched on its own.
 */
public class KrApiSession {
    private Activity act;
    private KrApiInput input;
    private KrApiConf conf;
    private List<KrApiPod> pods = new ArrayList<>();

    public KrApiSession(Activity act, KrApiInput input, KrApiConf conf) {
        this.act = act;
        this.input = input;
        this.conf = conf;
    }

    public void clearPods() {
        pods.clear();
    }

    /**
     * Makes a pod for each of the conf's pods and fetches it. A pod whose fetch fails gets no status.
     */
    public void createAll() {
        // All requests go out together and the answers may come in any order, but each callback
        // writes only to its own pod.
        for (String name : conf.getAvailPods()) {
            final KrApiPod pod = new KrApiPod(name, input.getInputId());
            // The pod is added before its request, so it already counts as having no status while
            // it waits.
            pods.add(pod);
            // Because the failure handler is null, a request that gets no answer leaves its pod
            // without a status, so isComplete stays false and only the checker's attempt limit
            // ends the polling.
            KrApiInput.get(act, "pod", new Function() {
                @Override public void invoke($ $, Object... args) {
                    try {
                        // A JSONException from fillFromRemoteData, for example when "subpods" is
                        // missing, skips setFilled, so the pod gets an error status but is never
                        // shown.
                        pod.fillFromRemoteData(KrApiInput.result((JSONObject) args[0]));
                        pod.setFilled();
                        pod.setStatusOK();
                    } catch (JSONException e) {
                        pod.setStatusError();
                    }
                }
            }, null, "input_id", pod.getSessionId(), "pod", name);
        }
    }

    /**
     * True when every pod has either an OK or an error status, and also true when there are no
     * pods.
     */
    public boolean isComplete() {
        for (KrApiPod pod : pods) {
            if (!pod.withStatus()) {
                return false;
            }
        }
        return true;
    }

    /**
     * True if any one pod succeeded, and false when there are no pods.
     */
    public boolean isSuccess() {
        for (KrApiPod pod : pods) {
            if (pod.isSuccess()) {
                return true;
            }
        }
        return false;
    }

    public List<KrApiPod> getPods() {
        return pods;
    }
}
