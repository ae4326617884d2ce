// Stand-in for React Native's own class of this name (the bridge can't run off a device): only the members that are called.
package com.facebook.react.bridge;

import org.json.JSONException;
import org.json.JSONObject;

/** The map that the host hands in and reads back, backed by a JSON object; toString() writes it as JSON. */
public class JavaOnlyMap implements WritableMap {
    private final JSONObject values;

    public JavaOnlyMap(JSONObject values) {
        this.values = values;
    }

    @Override
    public int getInt(String name) {
        try {
            return values.getInt(name);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getString(String name) {
        return values.optString(name, null);
    }

    @Override
    public void putString(String key, String value) {
        try {
            values.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public String toString() {
        // React Native's JavaOnlyMap prints its backing HashMap here instead of JSON.
        return values.toString();
    }
}
