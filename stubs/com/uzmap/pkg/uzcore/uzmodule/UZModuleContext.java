// Stand-in for the APICloud engine (not served by any registry): one script call, its JSON
// parameters and the way back to the caller's callback; the engine overrides success and error.
package com.uzmap.pkg.uzcore.uzmodule;

import org.json.JSONObject;

public class UZModuleContext {
    private final JSONObject mParams;

    public UZModuleContext(JSONObject params) {
        mParams = params == null ? new JSONObject() : params;
    }

    public int optInt(String name) {
        return mParams.optInt(name);
    }

    public int optInt(String name, int defaultValue) {
        return mParams.optInt(name, defaultValue);
    }

    public String optString(String name) {
        return mParams.optString(name);
    }

    /** Hands ret to the callback; deleteCallback false keeps it for later answers. */
    public void success(JSONObject ret, boolean deleteCallback) {
    }

    /**
     * Empty in this stub, so nothing reaches the script; the engine passes ret and err to the
     * script's callback.
     */
    public void error(JSONObject ret, JSONObject err, boolean deleteCallback) {
    }
}
