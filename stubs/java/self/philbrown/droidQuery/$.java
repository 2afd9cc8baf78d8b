// Stand-in for droidQuery's $ (no registry serves droidQuery): only what krapi calls. ajax sends
// a real HTTP(S) request with HttpURLConnection off the main thread and calls success on the main
// looper; a request that fails is logged and calls error, if set, there.
package self.philbrown.droidQuery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class $ {
    private final Context context;

    private $(Context context) {
        this.context = context;
    }

    public static $ with(Context context) {
        return new $(context);
    }

    public $ toast(CharSequence text, int duration) {
        Toast.makeText(context, text, duration).show();
        return this;
    }

    public static void ajax(final AjaxOptions options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Function done = options.success;
                Object data;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(options.url).openConnection();
                    conn.setRequestMethod(options.type);
                    conn.setConnectTimeout(options.timeout);
                    conn.setReadTimeout(options.timeout);
                    conn.setUseCaches(options.ifModified);
                    for (Map.Entry<String, String> header : options.headers.map.entrySet()) {
                        if (header.getValue() != null) {
                            conn.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    try (InputStream in = conn.getInputStream()) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            body.write(buf, 0, n);
                        }
                    }
                    String text = body.toString("UTF-8");
                    data = "json".equals(options.dataType) ? new JSONObject(text) : text;
                } catch (Exception e) {
                    Log.w("droidQuery", "ajax " + options.url + " failed", e);
                    done = options.error;
                    data = e.toString();
                }
                final Function call = done;
                final Object arg = data;
                if (call != null) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            call.invoke(with(options.context), arg);
                        }
                    });
                }
            }
        }).start();
    }
}
