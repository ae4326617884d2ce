// Stand-in for React Native's own class of this name (the bridge can't run off a device): only the members that are called.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

/** The host makes it from the Android application Context. */
public class ReactApplicationContext extends ContextWrapper {
    /**
     * This stub extends ContextWrapper directly; React Native's class extends it through
     * ReactContext.
     */
    public ReactApplicationContext(Context base) {
        super(base);
    }
}
