/*
 * Stand-in for React Native's NativeModule (stubs/, see README.md): the name JavaScript knows the
 * module by, and the calls the host makes when the module starts and when it is torn down.
 */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();

    void initialize();

    void invalidate();
}
