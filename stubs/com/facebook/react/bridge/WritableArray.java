/*
 * Stand-in for React Native's WritableArray (stubs/, see README.md): an array handed to
 * JavaScript, backed by a plain list; toArrayList reads it back.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableArray implements ReadableArray {
    private final ArrayList<Object> values = new ArrayList<>();

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public double getDouble(int index) {
        return ((Number) values.get(index)).doubleValue();
    }

    @Override
    public ArrayList<Object> toArrayList() {
        return new ArrayList<>(values);
    }

    public void pushDouble(double value) {
        values.add(value);
    }

    public void pushMap(WritableMap map) {
        values.add(map);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
