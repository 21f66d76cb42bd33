package com.mivazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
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

    @Test
    public void installAPKStartsTheInstallerThroughTheFileProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RNAppBundleModule module = (RNAppBundleModule) new RNAppBundlePackage(app)
                .createNativeModules(new ReactApplicationContext(app)).get(0);
        File apk = new File(app.getFilesDir(), "downloads/app.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), "apk".getBytes(StandardCharsets.UTF_8));

        module.installAPK(new File(app.getFilesDir(), "downloads/missing.apk").getPath());
        assertNull(shadowOf(app).getNextStartedActivity());

        module.installAPK(apk.getPath());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        assertEquals("content://com.mivazo.fileprovider/files/downloads/app.apk", intent.getData().toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
        assertEquals("1.0", RNAppBundlePackage.getAppVersionName());
    }
}
