// Stand-in for React Native's own class of this name (the bridge can't run off a device): only the members that are called.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    /**
     * This stub drops the context, whereas React Native's keeps it for
     * getReactApplicationContext().
     */
    protected ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    @Override
    public void invalidate() {
    }
}
