// Stand-in for the KrApp server, which can't be had here: serves the protocol of krapi over HTTPS
// on localhost with the self-signed keystore that the test JVM trusts (javax.net.ssl.trustStore).
// It knows one base pod, "text", whose pods show each field of the input as sent, upper-cased and
// its length.
package self.krapp.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class KrAppServer {
    private static final String[] PODS = {"input", "upper", "length"};
    private final List<Map<String, String>> inputs = new ArrayList<>();
    private HttpsServer server;

    public void start(int port) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        JSONObject answer;
        try {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            String path = exchange.getRequestURI().getPath();
            answer = path.endsWith("/add/input/") ? add(query)
                    : path.endsWith("/get/pod/") ? pod(query)
                    : path.endsWith("/get/choicer/") ? choicer(query)
                    : error("Unknown request " + path);
        } catch (Exception e) {
            answer = error(String.valueOf(e.getMessage()));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JSONObject add(Map<String, String> query) throws Exception {
        String text = query.get("input");
        Object data = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text);
        Map<String, String> fields = new LinkedHashMap<>();
        if (data instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) data).length(); i++) {
                fields.put(String.valueOf(i), ((JSONArray) data).getString(i));
            }
        } else {
            for (Iterator<String> keys = ((JSONObject) data).keys(); keys.hasNext(); ) {
                String key = keys.next();
                fields.put(key, ((JSONObject) data).getString(key));
            }
        }
        if (fields.isEmpty() || fields.containsValue("")) {
            return error("Empty input");
        }
        JSONObject conf = new JSONObject(query.get("conf"));
        String pod = query.get("pod");
        if (!pod.equals("text")) {
            if (!conf.getBoolean("redirector")) {
                return error("Unknown pod " + pod);
            }
            return answer("redirector", new JSONObject().put("base_pod", "text")
                    .put("pods", new JSONArray(PODS)).put("input_data", data));
        }
        inputs.add(fields);
        JSONObject result = new JSONObject().put("input_id", String.valueOf(inputs.size() - 1));
        if (conf.getBoolean("choicer") && choiceKey(fields) != null) {
            return answer("choicer", result);
        }
        return answer("ok", result.put("pods", new JSONArray(PODS))
                .put("ads", new JSONObject().put("show_ads", false).put("use_blurred", true)));
    }

    private synchronized JSONObject pod(Map<String, String> query) throws Exception {
        Map<String, String> fields = inputs.get(Integer.parseInt(query.get("input_id")));
        String pod = query.get("pod");
        JSONArray subpods = new JSONArray();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            String text = field.getValue();
            String shown = pod.equals("input") ? text
                    : pod.equals("upper") ? text.toUpperCase()
                    : pod.equals("length") ? String.valueOf(text.length())
                    : null;
            if (shown == null) {
                return error("Unknown pod " + pod);
            }
            subpods.put(new JSONObject().put("title", field.getKey()).put("plaintext", shown));
        }
        return answer("ok", new JSONObject().put("title", pod).put("subpods", subpods));
    }

    private synchronized JSONObject choicer(Map<String, String> query) throws Exception {
        Map<String, String> fields = inputs.get(Integer.parseInt(query.get("input_id")));
        String key = choiceKey(fields);
        return answer("ok", new JSONObject().put("key", key)
                .put("choices", new JSONArray(fields.get(key).split("\\|"))));
    }

    private static String choiceKey(Map<String, String> fields) {
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue().contains("|")) {
                return field.getKey();
            }
        }
        return null;
    }

    private static JSONObject answer(String status, JSONObject result) throws Exception {
        return new JSONObject().put("status", status).put("result", result);
    }

    private static JSONObject error(String message) {
        return new JSONObject(Map.of("status", "error", "error", message));
    }
}
