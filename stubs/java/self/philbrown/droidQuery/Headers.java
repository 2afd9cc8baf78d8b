// Stand-in for droidQuery's Headers (no registry serves droidQuery): the request headers that
// krapi sets. A null value sends no header.
package self.philbrown.droidQuery;

import java.util.HashMap;
import java.util.Map;

public class Headers {
    final Map<String, String> map = new HashMap<>();

    public Headers user_agent(String value) {
        map.put("User-Agent", value);
        return this;
    }

    public Headers if_modified_since(String value) {
        map.put("If-Modified-Since", value);
        return this;
    }
}
