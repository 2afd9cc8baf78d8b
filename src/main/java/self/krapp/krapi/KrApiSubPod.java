/*
 * Keeps only the "plaintext" string of a sub-pod's JSON; a missing key throws JSONException and
 * leaves the previous value in place.
 */
package self.krapp.krapi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One piece of text of a KrApiPod.
 */
public class KrApiSubPod {
    private String plaintext;

    public void fillFromRemoteData(JSONObject data) throws JSONException {
        plaintext = data.getString("plaintext");
    }

    public String getPlaintext() {
        return plaintext;
    }
}
