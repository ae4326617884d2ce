// Stand-in for React Native's own class of this name (the bridge can't run off a device): only the members that are called.
package com.facebook.react.bridge;

import org.json.JSONArray;
import org.json.JSONException;

/** The array that the host hands in, backed by a JSON array. */
public class JavaOnlyArray implements ReadableArray {
    private final JSONArray values;

    public JavaOnlyArray(JSONArray values) {
        this.values = values;
    }

    @Override
    public int size() {
        return values.length();
    }

    @Override
    public String getString(int index) {
        try {
            return values.getString(index);
        } catch (JSONException e) {
            // This stub turns a missing or mistyped entry into IllegalArgumentException, while
            // React Native's list-backed array throws from the list itself.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public ReadableMap getMap(int index) {
        try {
            return new JavaOnlyMap(values.getJSONObject(index));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
