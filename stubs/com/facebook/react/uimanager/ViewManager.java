/*
 * Stand-in for React Native's ViewManager (stubs/, see README.md): only the type, since the
 * project's packages contribute no native views.
 */
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {
}
