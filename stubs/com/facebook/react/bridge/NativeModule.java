// Stand-in for React Native's NativeModule: only what this module and its example host call.
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
