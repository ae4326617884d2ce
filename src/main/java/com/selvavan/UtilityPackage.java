/*
 * Connects UtilityModule to the React Native host. The host calls createNativeModules with its
 * application context and gets the module back, and createViewManagers returns no view managers.
 */
package com.selvavan;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** The package that an app adds to its React Native packages; it creates UtilityModule. */
public class UtilityPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is built on every call, so each context gets its own instance. The
        // one-element list that comes back is immutable.
        return Collections.singletonList(new UtilityModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
