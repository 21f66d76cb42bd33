// Stand-in for React Native's ReactInstanceManager: no JS engine and no bridge; it holds the app's native
// modules and, on a reload, reads the bundle that mBundleLoader points at and logs which one it now runs.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReactInstanceManager {
    private static final String TAG = "ReactInstanceManager";
    private JSBundleLoader mBundleLoader;
    private final ReactApplicationContext mReactContext;
    private final Map<String, NativeModule> mNativeModules = new HashMap<>();

    ReactInstanceManager(Context context, List<ReactPackage> packages, JSBundleLoader bundleLoader) {
        mBundleLoader = bundleLoader;
        mReactContext = new ReactApplicationContext(context);
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(mReactContext)) {
                mNativeModules.put(module.getName(), module);
            }
        }
    }

    public NativeModule getNativeModule(String name) {
        return mNativeModules.get(name);
    }

    public void onHostResume(Activity activity) {
        mReactContext.onHostResume(activity);
    }

    public String getSourceUrl() {
        return mBundleLoader.getSourceUrl();
    }

    public void recreateReactContextInBackground() {
        String script = mBundleLoader.loadScript();
        Log.i(TAG, "running " + mBundleLoader.getSourceUrl() + " (" + script.length() + " chars)");
    }
}
