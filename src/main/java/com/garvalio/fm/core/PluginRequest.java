/*
 * Wraps a JSONObject that put fills in a chain and the getters read, each falling back to a
 * default. A value that JSONObject rejects is logged, and the request is left as it was.
 */
package com.garvalio.fm.core;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The arguments of a plugin call, kept as JSON.
 */
public class PluginRequest {

    private final JSONObject json = new JSONObject();

    public PluginRequest put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            FmLog.e(e.getMessage());
        }
        return this;
    }

    public boolean has(String key) {
        return json.has(key);
    }

    public Object get(String key, Object defaultValue) {
        // A key that is present with a JSON null value returns org.json's null marker, not the
        // default.
        return json.has(key) ? json.opt(key) : defaultValue;
    }

    public String getString(String key, String defaultValue) {
        return json.optString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        // org.json coerces a numeric string such as "5" to 5. A value that cannot be read as a
        // number gives the default.
        return json.optInt(key, defaultValue);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return json.optBoolean(key, defaultValue);
    }

    /**
     * Returns null when the key is missing or holds no object.
     */
    public JSONObject getJSONObject(String key) {
        return json.optJSONObject(key);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
