/*
 * Stand-in for React Native's Arguments (stubs/, see README.md): makes the arrays and maps that
 * native code hands to JavaScript.
 */
package com.facebook.react.bridge;

public final class Arguments {
    private Arguments() {
    }

    public static WritableArray createArray() {
        return new WritableArray();
    }

    public static WritableMap createMap() {
        return new WritableMap();
    }
}
