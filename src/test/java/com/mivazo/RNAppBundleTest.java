package com.mivazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class RNAppBundleTest {
    private ExampleApp app;
    private File appbundle;

    @Before
    public void setUp() {
        app = (ExampleApp) RuntimeEnvironment.getApplication();
        appbundle = new File(app.getFilesDir(), "appbundle");
    }

    private static RNAppBundleModule module(ReactInstanceManager manager) {
        return (RNAppBundleModule) manager.getNativeModule("AppBundleUpdate");
    }

    /** A downloaded update folder, with a file in a sub-folder too. */
    private File update(String version, int bundle) throws Exception {
        File dir = new File(app.getCacheDir(), "download-" + version + "-" + bundle);
        new File(dir, "assets").mkdirs();
        write(new File(dir, "bundleVersion.json"), "{\"version\": \"" + version + "\", \"bundle\": " + bundle + ", \"note\": \"fix\"}");
        write(new File(dir, "index.android.bundle"), "console.log('bundle " + bundle + "');");
        write(new File(dir, "assets/logo.png"), "png");
        return dir;
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String installed(int bundle) {
        return new File(appbundle, "1.0/" + bundle + "/index.android.bundle").getAbsolutePath();
    }

    private static Object lastVersion(RNAppBundleModule module) {
        Object[] result = new Object[1];
        module.getLastVersion(new Promise() {
            @Override
            public void resolve(Object value) {
                result[0] = value;
            }

            @Override
            public void reject(String code, String message) {
                result[0] = code;
            }
        });
        return result[0];
    }

    @Test
    public void packageRegistersOneModuleAndNoViews() {
        RNAppBundlePackage bundlePackage = new RNAppBundlePackage(app);
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        List<NativeModule> modules = bundlePackage.createNativeModules(reactContext);

        assertEquals(1, modules.size());
        assertEquals("AppBundleUpdate", modules.get(0).getName());
        assertTrue(bundlePackage.createViewManagers(reactContext).isEmpty());
    }

    @Test
    public void installAPKStartsTheInstallerThroughTheFileProvider() throws Exception {
        RNAppBundleModule module = module(app.launch());
        File apk = new File(app.getFilesDir(), "downloads/app.apk");
        apk.getParentFile().mkdirs();
        write(apk, "apk");

        module.installAPK(new File(app.getFilesDir(), "downloads/missing.apk").getPath());
        assertNull(shadowOf(app).getNextStartedActivity());

        module.installAPK(apk.getPath());
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, intent.getAction());
        assertEquals("content://com.mivazo.fileprovider/files/downloads/app.apk", intent.getData().toString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
    }

    @Test
    public void startBundleFollowsTheConfirmedUpdate() throws Exception {
        ReactInstanceManager manager = app.launch();
        assertEquals("assets://index.android.bundle", manager.getSourceUrl());

        module(manager).updateBundle(update("1.0", 1).getPath());
        assertEquals(installed(1), app.launch().getSourceUrl());
        // the first update's start was not confirmed and there is no earlier update: the next start takes the app's bundle
        manager = app.launch();
        assertEquals("assets://index.android.bundle", manager.getSourceUrl());

        module(manager).updateBundle(update("1.0", 1).getPath());
        manager = app.launch();
        assertEquals(installed(1), manager.getSourceUrl());
        module(manager).markSuccess();

        module(manager).updateBundle(update("1.0", 2).getPath());
        assertEquals(installed(2), app.launch().getSourceUrl());
        // the update's first start was not confirmed: the next start rolls back
        assertEquals(installed(1), app.launch().getSourceUrl());
        // the installed bundle is gone
        new File(installed(1)).delete();
        assertEquals("assets://index.android.bundle", app.launch().getSourceUrl());
    }

    @Test
    public void updateBundleInstallsAndReloadsAnUpdateForThisVersion() throws Exception {
        RNAppBundleModule module = module(app.launch());
        module.updateBundle(app.getCacheDir().getPath());
        module.updateBundle(update("2.0", 1).getPath());
        assertFalse(appbundle.exists());
        assertNull(lastVersion(module));
        // a file of the update can't be read: the update is not taken
        File broken = update("1.0", 5);
        Files.createSymbolicLink(new File(broken, "assets/icon.png").toPath(), new File(broken, "gone.png").toPath());
        module.updateBundle(broken.getPath());
        assertNull(lastVersion(module));

        module.updateBundle(update("1.0", 3).getPath());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(new File(appbundle, "1.0/3/assets/logo.png").exists());
        JSONObject packInfo = new JSONObject(app.getSharedPreferences("RNAppBundle", 0).getString("packInfoKey", null));
        assertEquals(3, packInfo.getJSONObject("currentVersion").getInt("bundle"));
        assertTrue(packInfo.getBoolean("isFirstTime"));
        assertFalse(packInfo.getBoolean("isFirstLoadOk"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ReactInstanceManager");
        assertEquals("running " + installed(3) + " (24 chars)", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void markSuccessKeepsOnlyThisVersionsUpdates() throws Exception {
        RNAppBundleModule module = module(app.launch());
        new File(appbundle, "0.9/1").mkdirs();
        module.updateBundle(update("1.0", 1).getPath());

        module.markSuccess();

        assertFalse(new File(appbundle, "0.9").exists());
        assertTrue(new File(installed(1)).exists());
        JSONObject packInfo = new JSONObject(app.getSharedPreferences("RNAppBundle", 0).getString("packInfoKey", null));
        assertFalse(packInfo.getBoolean("isFirstTime"));
        assertTrue(packInfo.getBoolean("isFirstLoadOk"));
    }

    @Test
    public void getLastVersionGivesTheLastUpdatesInfo() throws Exception {
        RNAppBundleModule module = module(app.launch());
        module.updateBundle(update("1.0", 4).getPath());

        Map<?, ?> last = (Map<?, ?>) lastVersion(module);
        assertEquals("1.0", last.get("version"));
        assertEquals(4, last.get("bundle"));
        assertEquals("fix", last.get("note"));
    }
}
