// Stand-in for React Native's own class of this name (the bridge can't run off a device): only the members that are called.
package com.facebook.react.bridge;

/** Settles a JavaScript call; the host implements it. */
public interface Promise {
    void resolve(Object value);

    void reject(Throwable error);
}
