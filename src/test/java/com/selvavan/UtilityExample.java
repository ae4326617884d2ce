/*
 * Replays a JSON array of {method, args} calls, read from the file named by the calls property,
 * against the UtilityModule that UtilityPackage builds on a Robolectric application. For each call
 * it looks up the public @ReactMethod of that name by reflection and converts the JSON arguments
 * to bridge types. It then appends a Settled as the last argument and blocks until the module
 * settles it, so calls run one at a time in file order. After the last call it invalidates the
 * module. UtilityModuleTest reuses utilityModule() and Settled.
 */
package com.selvavan;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the React Native host's part: registers UtilityPackage, then makes each call of the JSON
 * file named by -Dcalls as JavaScript would, and prints how its promise settled.
 * Run: mvn test -Dtest=UtilityExample -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class UtilityExample {

    /** The host's Promise: await() waits until the module settles it. */
    static class Settled implements Promise {
        /**
         * Whichever of resolve or reject runs first counts the latch down to zero. The
         * countDown/await pair makes value and error, written on the settling thread, visible to
         * the thread that returns from await().
         */
        private final CountDownLatch done = new CountDownLatch(1);
        Object value;
        Throwable error;

        @Override
        public void resolve(Object value) {
            this.value = value;
            done.countDown();
        }

        @Override
        public void reject(Throwable error) {
            this.error = error;
            done.countDown();
        }

        Settled await() throws InterruptedException {
            // A module that never settles fails the run after sixty seconds. Without this, the
            // promise would come back with both fields null, which would read as resolved with
            // null.
            if (!done.await(60, TimeUnit.SECONDS)) throw new IllegalStateException("the promise was not settled");
            return this;
        }
    }

    /**
     * Goes through the package as the host does, then keeps the module whose getName() is
     * UtilityModule. If no module has that name, get() throws NoSuchElementException.
     */
    static NativeModule utilityModule() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        return new UtilityPackage().createNativeModules(context).stream()
                .filter(module -> module.getName().equals("UtilityModule")).findFirst().get();
    }

    @Test
    public void run() throws Exception {
        NativeModule module = utilityModule();
        // The file must hold an array such as [{"method": "createInpaintingMask", "args": [100,
        // 80, "[...]"]}]. Without -Dcalls, the path is null and the run fails here.
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls")))));
        for (int i = 0; i < calls.length(); i++) {
            String name = calls.getJSONObject(i).getString("method");
            JSONArray args = calls.getJSONObject(i).getJSONArray("args");
            Method method = null;
            // If several annotated public methods share a name, the last one that getMethods()
            // lists is used.
            for (Method candidate : module.getClass().getMethods()) {
                if (candidate.getName().equals(name) && candidate.isAnnotationPresent(ReactMethod.class)) method = candidate;
            }
            if (method == null) throw new IllegalArgumentException("no @ReactMethod " + name);
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            // Every parameter but the last is filled by position from args, because the last is
            // always the promise. For example, saveFinalImage has nine parameters and so needs
            // eight args; fewer makes args.get throw JSONException.
            for (int a = 0; a < types.length - 1; a++) {
                Object arg = args.get(a);
                // Objects and arrays become the map and array types the bridge hands in. Numbers
                // for int parameters are narrowed with intValue(), because reflection will not
                // unbox a Long or Double into an int. Strings and booleans pass through as they
                // are.
                if (arg instanceof JSONObject) values[a] = new JavaOnlyMap((JSONObject) arg);
                else if (arg instanceof JSONArray) values[a] = new JavaOnlyArray((JSONArray) arg);
                else if (types[a] == int.class) values[a] = ((Number) arg).intValue();
                else values[a] = arg;
            }
            Settled promise = new Settled();
            values[types.length - 1] = promise;
            // An exception that the method throws before returning arrives wrapped in
            // InvocationTargetException and ends the run.
            method.invoke(module, values);
            promise.await();
            // JSON quoting and escaping mark a resolved string as a string in the printed line.
            // Other values, such as a JavaOnlyMap, print through their toString().
            Object value = promise.value instanceof String ? JSONObject.quote((String) promise.value) : promise.value;
            System.out.println(name + (promise.error == null ? " resolved " + value : " rejected " + promise.error));
        }
        // This is reached only when every call succeeded; any exception above skips it.
        module.invalidate();
    }
}
