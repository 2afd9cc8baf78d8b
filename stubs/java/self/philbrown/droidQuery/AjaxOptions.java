// Stand-in for droidQuery's AjaxOptions (no registry serves droidQuery): the options of one
// request that krapi sets, read by $.ajax.
package self.philbrown.droidQuery;

import android.content.Context;

public class AjaxOptions {
    String url;
    Headers headers = new Headers();
    int timeout;
    Context context;
    String type = "GET";
    String dataType = "text";
    Function success;
    Function error;
    boolean ifModified;

    public AjaxOptions url(String url) {
        this.url = url;
        return this;
    }

    public AjaxOptions headers(Headers headers) {
        this.headers = headers;
        return this;
    }

    /** Milliseconds, for connecting and for reading each. */
    public AjaxOptions timeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public AjaxOptions context(Context context) {
        this.context = context;
        return this;
    }

    public AjaxOptions type(String type) {
        this.type = type;
        return this;
    }

    /** "json" hands success a JSONObject, anything else the body as a String. */
    public AjaxOptions dataType(String dataType) {
        this.dataType = dataType;
        return this;
    }

    public AjaxOptions success(Function success) {
        this.success = success;
        return this;
    }

    /** Called instead of success, with the failure's text, when no answer can be read. */
    public AjaxOptions error(Function error) {
        this.error = error;
        return this;
    }

    /** False lets no cache answer the request. */
    public AjaxOptions ifModified(boolean ifModified) {
        this.ifModified = ifModified;
        return this;
    }
}
