package com.mivazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RNAppBundleTest {
    @Test
    public void packageRegistersOneModuleAndNoViews() {
        RNAppBundlePackage bundlePackage = new RNAppBundlePackage(RuntimeEnvironment.getApplication());
        ReactApplicationContext reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        List<NativeModule> modules = bundlePackage.createNativeModules(reactContext);

        assertEquals(1, modules.size());
        assertEquals("AppBundleUpdate", modules.get(0).getName());
        assertTrue(bundlePackage.createViewManagers(reactContext).isEmpty());
    }
}
