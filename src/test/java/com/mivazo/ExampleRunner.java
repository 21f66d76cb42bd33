package com.mivazo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * Runs the example app and plays its JavaScript on the given input:
 * mvn test -Dtest=ExampleRunner -Dupdate=UPDATE_FOLDER -Dapk=APK_FILE
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleRunner {
    private static final Promise PRINT = new Promise() {
        @Override
        public void resolve(Object value) {
            System.out.println("getLastVersion: " + value);
        }

        @Override
        public void reject(String code, String message) {
            System.out.println("getLastVersion rejected: " + code + " " + message);
        }
    };

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ExampleApp app = (ExampleApp) RuntimeEnvironment.getApplication();

        ReactInstanceManager manager = app.launch();
        System.out.println("start bundle: " + manager.getSourceUrl());
        RNAppBundleModule module = (RNAppBundleModule) manager.getNativeModule("AppBundleUpdate");
        module.getLastVersion(PRINT);

        System.out.println("updateBundle(" + System.getProperty("update") + ")");
        module.updateBundle(System.getProperty("update"));
        shadowOf(Looper.getMainLooper()).idle();

        manager = app.launch();
        System.out.println("start bundle of the next launch: " + manager.getSourceUrl());
        module = (RNAppBundleModule) manager.getNativeModule("AppBundleUpdate");
        module.markSuccess();
        System.out.println("markSuccess(); under files/appbundle:");
        File appbundle = new File(app.getFilesDir(), "appbundle");
        try (Stream<Path> files = appbundle.exists() ? Files.walk(appbundle.toPath()) : Stream.empty()) {
            files.forEach(path -> System.out.println("  " + path));
        }
        module.getLastVersion(PRINT);

        File apk = new File(System.getProperty("apk"));
        File download = new File(app.getFilesDir(), apk.getName());
        if (apk.exists()) {
            Files.copy(apk.toPath(), download.toPath());
        }
        System.out.println("installAPK(" + download + ")");
        module.installAPK(download.getPath());
        Intent intent = shadowOf(app).getNextStartedActivity();
        System.out.println("started: " + (intent == null ? "nothing" : intent.getAction() + " " + intent.getData() + " flags=0x" + Integer.toHexString(intent.getFlags())));
    }
}
