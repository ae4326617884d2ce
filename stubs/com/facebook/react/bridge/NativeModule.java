// Stand-in for React Native's own class of this name (the bridge can't run off a device): only the members that are called.
package com.facebook.react.bridge;

/** A module the host exposes to JavaScript under its name. */
public interface NativeModule {
    String getName();

    /** Called by the host when it tears the module down, e.g. on a reload. */
    void invalidate();
}
