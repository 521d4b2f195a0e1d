/*
 * Stand-in for React Native's ReactApplicationContext (stubs/, see README.md): a ContextWrapper
 * over the app's context that holds the native modules of the packages the host registered with
 * it, each created once and initialised, and answers them by name.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;
import com.facebook.react.ReactPackage;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReactApplicationContext extends ContextWrapper {
    private final Map<String, NativeModule> modules = new LinkedHashMap<>();

    public ReactApplicationContext(Context base) {
        super(base);
    }

    /** What the host does at start-up with the packages the app lists. */
    public void registerPackages(ReactPackage... packages) {
        for (ReactPackage p : packages) {
            for (NativeModule m : p.createNativeModules(this)) {
                modules.put(m.getName(), m);
                m.initialize();
            }
        }
    }

    public NativeModule getNativeModule(String name) {
        return modules.get(name);
    }
}
