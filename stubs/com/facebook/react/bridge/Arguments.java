// Stand-in for React Native's own class of this name (the bridge can't run off a device): only the members that are called.
package com.facebook.react.bridge;

import org.json.JSONObject;

public class Arguments {
    /**
     * This stub returns a JSON-backed map; React Native's createMap returns a native-backed
     * WritableNativeMap.
     */
    public static WritableMap createMap() {
        return new JavaOnlyMap(new JSONObject());
    }
}
