/*
 * Stand-in for React Native's ReactContextBaseJavaModule (stubs/, see README.md): a native module
 * made for one context, with nothing to do at start or tear-down unless it says so.
 */
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
    }

    @Override
    public void initialize() {
    }

    @Override
    public void invalidate() {
    }
}
