// Stand-in for React Native's own class of this name (the bridge can't run off a device): only the members that are called.
package com.facebook.react.uimanager;

/** Left empty: no view manager is made here. */
public abstract class ViewManager {
}
