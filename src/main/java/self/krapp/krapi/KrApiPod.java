/*
 * Holds one named result block of a session: its title and subpods parsed from the server's JSON,
 * and a status. The status stays null until setStatusOK or setStatusError runs. It also keeps two
 * flags, filled and processed, that callers set independently of parsing. fillFromRemoteData
 * builds a KrApiSubPod for each entry of the subpods array.
 */
package self.krapp.krapi;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KrApiPod {

    public static String STATUS_OK = "ok";
    public static String STATUS_ERROR = "error";
    public static String STATUS_PROGRESS = "progress";

    private String name;
    private String title;
    private List<KrApiSubPod> subPods;
    private String status;
    private String sessionId;
    private boolean filled;
    private boolean processed;

    public KrApiPod(String name, String sessionId) {
        this.filled = false;
        this.processed = false;
        this.status = null;
        this.subPods = new ArrayList<>();
        this.title = null;
        this.name = name;
        this.sessionId = sessionId;
    }

    public String getTitle() {
        return title;
    }

    public List<KrApiSubPod> getSubPods() {
        return subPods;
    }

    /**
     * True once either status setter has run.
     */
    public boolean withStatus() {
        return !(status == null);
    }

    /**
     * Only "ok" counts, so a null or error status gives false.
     */
    public Boolean isSuccess() {
        if (status == null) {
            return false;
        }
        if (status.equals(STATUS_OK)) {
            return true;
        }
        return false;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setStatusOK() {
        status = STATUS_OK;
    }

    public void setStatusError() {
        status = STATUS_ERROR;
    }

    public String getName() {
        return name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Subpods are appended rather than replaced, so a second call doubles the list. The title is
     * set before subpods is read, so a missing array throws after the title has changed. A failing
     * subpod leaves the earlier ones already added.
     */
    public void fillFromRemoteData(JSONObject data) throws JSONException {
        setTitle(data.getString("title"));
        JSONArray subpods = data.getJSONArray("subpods");
        for (int i = 0; i < subpods.length(); i++) {
            JSONObject subPodData = subpods.getJSONObject(i);

            KrApiSubPod subPod = new KrApiSubPod();
            subPod.fillFromRemoteData(subPodData);

            subPods.add(subPod);
        }
    }

    /**
     * fillFromRemoteData does not set this flag, so callers set it themselves.
     */
    public void setFilled() {
        filled = true;
    }

    public boolean isFilled() {
        return filled;
    }

    public boolean isProcessed() {
        return processed;
    }

    public void setProcessed(Boolean processed) {
        this.processed = processed;
    }
}
