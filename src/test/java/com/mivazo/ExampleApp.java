package com.mivazo;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import org.robolectric.Robolectric;

import java.util.Arrays;
import java.util.List;

/**
 * The example host: a React Native app that loads this module the usual way.
 */
public class ExampleApp extends Application implements ReactApplication {
    private ReactNativeHost mReactNativeHost;

    @Override
    public ReactNativeHost getReactNativeHost() {
        if (mReactNativeHost == null) {
            mReactNativeHost = new ReactNativeHost(this) {
                @Override
                protected List<ReactPackage> getPackages() {
                    return Arrays.<ReactPackage>asList(new RNAppBundlePackage(ExampleApp.this));
                }

                @Override
                protected String getJSBundleFile() {
                    return RNAppBundlePackage.bundleURL();
                }
            };
        }
        return mReactNativeHost;
    }

    /**
     * Starts the app anew, as after its process was killed: a new host, and its activity resumed.
     */
    public ReactInstanceManager launch() {
        mReactNativeHost = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        return getReactNativeHost().getReactInstanceManager();
    }

    /**
     * The app's activity: hands itself to React Native when it resumes.
     */
    public static class MainActivity extends Activity {
        @Override
        protected void onResume() {
            super.onResume();
            ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager().onHostResume(this);
        }
    }
}
