/* Stand-in for the NCALayer core's NCALayerJSON: the parsed update file and its bundle entries. */
package kz.gov.quaberex.osgi.layer.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NCALayerJSON {
    private final List<Bundle> bundles = new ArrayList<>();

    public NCALayerJSON(String json) {
        JSONArray array = new JSONObject(json).getJSONObject("ncalayer").getJSONArray("bundles");
        for (int i = 0; i < array.length(); i++) {
            bundles.add(new Bundle(array.getJSONObject(i)));
        }
    }

    public List<Bundle> getBundles() {
        return Collections.unmodifiableList(bundles);
    }

    /* One entry of the update file's "bundles". */
    public static class Bundle {
        private final String name;
        private final String symname;
        private final String version;
        private final boolean required;
        private final boolean hidden;
        private final String url;

        Bundle(JSONObject o) {
            name = o.optString("name", "");
            symname = o.getString("symname");
            version = o.optString("version", "0.0.0");
            required = o.optBoolean("required");
            hidden = o.optBoolean("hidden");
            url = o.optString("url", "");
        }

        public String getName() {
            return name;
        }

        public String getSymname() {
            return symname;
        }

        public String getVersion() {
            return version;
        }

        public boolean getRequired() {
            return required;
        }

        public boolean getHidden() {
            return hidden;
        }

        public String getUrl() {
            return url;
        }
    }
}
