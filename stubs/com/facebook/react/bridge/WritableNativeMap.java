// Stand-in for React Native's WritableNativeMap: a plain Java map, not a native one.
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableNativeMap extends HashMap<String, Object> implements WritableMap {
    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        put(key, value);
    }
}
