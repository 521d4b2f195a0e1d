/*
 * Stand-in for React Native's Promise (stubs/, see README.md): how a native method answers
 * JavaScript, once, with a value or a coded error.
 */
package com.facebook.react.bridge;

public interface Promise {
    void resolve(Object value);

    void reject(String code, String message);

    void reject(String code, String message, Throwable throwable);
}
