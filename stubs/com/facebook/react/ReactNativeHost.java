// Stand-in for React Native's ReactNativeHost: makes the instance manager once, as the app configures it.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.JSBundleLoader;

import java.util.List;

public abstract class ReactNativeHost {
    private final Application mApplication;
    private ReactInstanceManager mReactInstanceManager;

    protected ReactNativeHost(Application application) {
        mApplication = application;
    }

    public ReactInstanceManager getReactInstanceManager() {
        if (mReactInstanceManager == null) {
            List<ReactPackage> packages = getPackages();
            String jsBundleFile = getJSBundleFile();
            JSBundleLoader bundleLoader = jsBundleFile.startsWith("assets://")
                    ? JSBundleLoader.createAssetLoader(mApplication, jsBundleFile, false)
                    : JSBundleLoader.createFileLoader(jsBundleFile);
            mReactInstanceManager = new ReactInstanceManager(mApplication, packages, bundleLoader);
        }
        return mReactInstanceManager;
    }

    protected abstract List<ReactPackage> getPackages();

    protected abstract String getJSBundleFile();
}
