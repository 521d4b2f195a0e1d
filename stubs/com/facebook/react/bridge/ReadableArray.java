/*
 * Stand-in for React Native's ReadableArray (stubs/, see README.md): an array handed over from
 * JavaScript.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    int size();

    double getDouble(int index);

    ArrayList<Object> toArrayList();
}
