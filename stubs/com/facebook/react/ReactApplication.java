// Stand-in for React Native's ReactApplication: only what this module and its example host call.
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
