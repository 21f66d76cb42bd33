/*
 * Exposes a React Native module that installs an unpacked update bundle from a directory on disk
 * and reloads the JS runtime from it. updateBundle reads the directory's manifest through
 * RNAppBundlePackage and copies the directory to <filesDir>/appbundle/<versionName>/<bundle
 * number>. It then rewrites the JSON pack info kept in the "RNAppBundle" SharedPreferences: the
 * new manifest becomes current and last, the old current becomes previous, and the bundle is
 * marked first-time and unconfirmed. Finally it calls loadBundle. The JS side confirms the bundle
 * with markSuccess; otherwise RNAppBundlePackage.bundleURL rolls back on the launch after the one
 * that cleared the first-time flag.
 */
package com.mivazo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RNAppBundleModule extends ReactContextBaseJavaModule {
    private static final String TAG = "RNAppBundleModule";
    private boolean _restartInProgress = false;
    private ArrayList<Boolean> _restartQueue = new ArrayList<>();

    /**
     * Used for SharedPreferences, the files directory and starting the installer activity.
     */
    private final ReactApplicationContext reactContext;

    public RNAppBundleModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        Log.e(TAG,"RNAppBundleModule: 111111" );
    }


    @Override
    public String getName() {
        // JS reaches this module under this name through NativeModules.
        return "AppBundleUpdate";
    }


    /**
     * Starts the system package installer for the APK at apkPath. A missing file returns silently,
     * and any exception is only printed.
     */
    @ReactMethod
    protected void installAPK(String apkPath) {
        File file = new File(apkPath);
        if (!file.exists()) {
            return;
        }
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // android 7.0
                Uri uri = FileProvider.getUriForFile(this.reactContext, this.reactContext.getPackageName() + ".fileprovider", file);
                intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(uri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                Uri uri = Uri.fromFile(file);
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
                // NEW_TASK is required because the activity is started from a non-Activity
                // context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            this.reactContext.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 下载的json中包含bundle版本和应用版本
     *
     * @param path 更新包目录
     */
    @ReactMethod
    public void updateBundle(String path) {
        try {
            JSONObject jsonObject = RNAppBundlePackage.getBundleInfoForPath(path);
            if (jsonObject == null) {
                Log.e("AppBundleUpdate", "未读取到版本信息");
                return;
            }
            String bundleVersion = jsonObject.getString("version");

            String currentVersion = RNAppBundlePackage.getAppVersionName();
            // The manifest's "version" must equal the app's versionName exactly. For example, a
            // bundle built for 1.2.0 is ignored by an app at 1.2.1.
            if (!currentVersion.equals(bundleVersion)) {
                Log.e("AppBundleUpdate", "大版本不一致");
                return;
            }

            // The integer "bundle" number selects the subdirectory, e.g. version 1.2.0 with bundle
            // 5 goes to <filesDir>/appbundle/1.2.0/5.
            int packageVersion = jsonObject.getInt("bundle");

            File targetPackage = RNAppBundlePackage.getPackageForVersion(bundleVersion, packageVersion);
            // If the copy fails, the preferences are left untouched, so the previously current
            // bundle stays in use.
            if (!copy(path, targetPackage.getAbsolutePath())) {
                Log.e("AppBundleUpdate", "复制更新包失败");
                return;
            }

            SharedPreferences sharedPref = this.reactContext.getSharedPreferences("RNAppBundle", Context.MODE_PRIVATE);

            String infoString = sharedPref.getString(RNAppBundlePackage.PACK_INFO_KEY, "{}");
            JSONObject packInfo = new JSONObject(infoString);
            // opt gives null when there is no current version yet. put with a null value removes
            // the key, so previousVersion is then dropped rather than kept stale.
            Object prevPackInfo = packInfo.opt(RNAppBundlePackage.CURRENT_VERSION_KEY);

            packInfo.put(RNAppBundlePackage.PREVIOUS_VERSION_KEY, prevPackInfo);
            packInfo.put(RNAppBundlePackage.LAST_VERSION_KEY, jsonObject);
            packInfo.put(RNAppBundlePackage.CURRENT_VERSION_KEY, jsonObject);
            // isFirstTime=true and isFirstLoadOk=false are the unconfirmed state that bundleURL
            // and markSuccess act on.
            packInfo.put(RNAppBundlePackage.IS_FIRST_TIME_KEY, true);
            packInfo.put(RNAppBundlePackage.IS_FIRST_LOAD_OK_KEY, false);

            // apply updates the in-memory preferences immediately, so getCurrentPackPath inside
            // loadBundle already sees the new current version.
            sharedPref.edit().putString(RNAppBundlePackage.PACK_INFO_KEY, packInfo.toString()).apply();

            loadBundle();
        } catch (JSONException e) {
            Log.e("AppBundleUpdate", "更新失败", e);
        }
    }

    /**
     * 前端调用标记更新成功
     */
    @ReactMethod
    public void markSuccess() {
        // Setting isFirstTime=false and isFirstLoadOk=true stops bundleURL from treating the
        // current bundle as a failed load.
        try {
            SharedPreferences sharedPref = this.reactContext.getSharedPreferences("RNAppBundle", Context.MODE_PRIVATE);
            String infoString = sharedPref.getString(RNAppBundlePackage.PACK_INFO_KEY, "{}");
            JSONObject packInfo = new JSONObject(infoString);

            packInfo.put(RNAppBundlePackage.IS_FIRST_TIME_KEY, false);
            packInfo.put(RNAppBundlePackage.IS_FIRST_LOAD_OK_KEY, true);

            sharedPref.edit().putString(RNAppBundlePackage.PACK_INFO_KEY, packInfo.toString()).apply();

            // This removes only directories belonging to other app versions. Every bundle number
            // under the current versionName, including the previous one kept for rollback, stays
            // on disk.
            this.clearInvalidFiles();
        } catch (JSONException e) {
            Log.e("AppBundleUpdate", "标记成功状态失败", e);
        }
    }
    /**
     * 获取最后一次版本信息
     */
    @ReactMethod
    public void getLastVersion(Promise promise) {
        // Resolves with the manifest most recently installed by updateBundle, or null if there is
        // none. rollback never changes lastVersion, so after a rollback it can differ from the
        // bundle actually in use.
        try {
            SharedPreferences sharedPref =
                    reactContext.getSharedPreferences(
                            "RNAppBundle", Context.MODE_PRIVATE);
            String packInfoString
                    = sharedPref.getString(RNAppBundlePackage.PACK_INFO_KEY, "{}");
            JSONObject packInfo = new JSONObject(packInfoString);
            // 从 SharedPreferences 中获取版本信息
            if (packInfo.has(RNAppBundlePackage.LAST_VERSION_KEY)) {
                JSONObject versionInfo = packInfo.getJSONObject(RNAppBundlePackage.LAST_VERSION_KEY);
                WritableMap map = convertJsonToWritableMap(versionInfo);
                promise.resolve(map);
            } else {
                // 如果没有保存版本信息，返回 null
                promise.resolve(null);
            }
        } catch (JSONException e) {
            promise.reject("PARSE_ERROR", "解析版本信息失败");
            Log.e("AppBundleUpdate", "获取最后版本失败", e);
        }
    }
    /**
     * Converts only the top-level scalar values. Nested objects, arrays and JSONObject.NULL
     * entries are dropped. Longs become doubles because WritableMap has no long type, so values
     * above 2^53 lose precision.
     */
    private WritableMap convertJsonToWritableMap(JSONObject jsonObject) throws JSONException {
        WritableMap map = new WritableNativeMap();
        Iterator<String> keys = jsonObject.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);

            if (value instanceof String) {
                map.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                map.putInt(key, (Integer) value);
            } else if (value instanceof Double) {
                map.putDouble(key, (Double) value);
            } else if (value instanceof Long) {
                map.putDouble(key, ((Long) value).doubleValue());
            }
        }
        return map;
    }
    /**
     * 清除无用的安装包
     */
    private void clearInvalidFiles() {
        // Deletes each child of <filesDir>/appbundle whose name differs from the current
        // versionName. For example, with the app at 1.3.0, appbundle/1.2.0 and everything under it
        // is removed.
        File bundleDir = new File(reactContext.getFilesDir(), RNAppBundlePackage.PACKAGE_KEY);
        String appVersion = RNAppBundlePackage.getAppVersionName();
        File[] packageFiles = bundleDir.listFiles();

        // listFiles gives null when the directory does not exist yet, for instance before any
        // update has been installed.
        if (null != packageFiles) {
            for (File dirFile : packageFiles) {
                if (!dirFile.getName().equals(appVersion)) {
                    this.deleteFolder(dirFile);
                }
            }
        }
    }

    private void loadBundle() {
        try {
            ReactInstanceManager instanceManager = resolveInstanceManager();

            // With no foreground Activity nothing is reloaded now. The saved preferences still
            // make bundleURL pick the new bundle on the next start.
            if (instanceManager == null) {
                return;
            }

            // This gives e.g. <filesDir>/appbundle/1.2.0/5/index.android.bundle, built from the
            // current version just written to preferences.
            String latestJSBundleFile = new File(RNAppBundlePackage.getCurrentPackPath(), RNAppBundlePackage.BUNDLE_FILE).getAbsolutePath();

            // The loader is swapped first so that the recreated context reads the new file.
            setJSBundle(instanceManager, latestJSBundleFile);
            // Try to recreate React context in background
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        instanceManager.recreateReactContextInBackground();
                    } catch (Exception e) {
                        // Restart the current activity
                        loadBundleLegacy();
                    }
                }
            });
        } catch (Exception e) {
            // Reaches here on any failure, including a ClassCastException from
            // resolveInstanceManager or the IllegalAccessException from setJSBundle.
            Log.e(TAG, "Failed to load the bundle, falling back to restarting the Activity (if it exists). " + e.getMessage());
            loadBundleLegacy();
        }
    }


    private void loadBundleLegacy() {
        final Activity currentActivity = getCurrentActivity();

        if (currentActivity == null) {
            // The currentActivity can be null if it is backgrounded / destroyed, so we simply
            // no-op to prevent any null pointer exceptions.
            return;
        }


        // Activity.recreate must run on the UI thread.
        currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                currentActivity.recreate();
            }
        });

    }

    /**
     * Replace the bundle loader of the ReactInstanceManager via reflection
     */
    private void setJSBundle(ReactInstanceManager instanceManager, String latestJSBundleFile) throws IllegalAccessException {
        try {
            JSBundleLoader latestJSBundleLoader;

            if (latestJSBundleFile.toLowerCase().startsWith("assets://")) {
                latestJSBundleLoader = JSBundleLoader.createAssetLoader(getReactApplicationContext(), latestJSBundleFile, false);
            } else {
                latestJSBundleLoader = JSBundleLoader.createFileLoader(latestJSBundleFile);
            }

            // Writes the private field mBundleLoader of ReactInstanceManager, so this depends on
            // that field existing under that name. Any failure here is rethrown as
            // IllegalAccessException so that loadBundle falls back to recreating the Activity.
            Field bundleLoaderField = instanceManager.getClass().getDeclaredField("mBundleLoader");
            bundleLoaderField.setAccessible(true);
            bundleLoaderField.set(instanceManager, latestJSBundleLoader);
        } catch (Exception e) {
            Log.e(TAG, "Unable to set JSBundle - may not support this version of React Native");
            throw new IllegalAccessException("Could not setJSBundle");
        }
    }

    /**
     * Get the current instance from ReactInstanceManager
     */
    private ReactInstanceManager resolveInstanceManager() throws NoSuchFieldException, IllegalAccessException {
        final Activity currentActivity = getCurrentActivity();

        if (currentActivity == null) {
            return null;
        }

        // The Application must implement ReactApplication, or this cast throws.
        final ReactApplication reactApplication = (ReactApplication) currentActivity.getApplication();
        return reactApplication.getReactNativeHost().getReactInstanceManager();
    }

    /**
     * 将一个文件夹里面的文件夹拷贝到另外一个文件夹里面
     *
     * @param strPath   源文件夹
     * @param copyPath  源文件夹下的文件拷贝到哪里去
     */
    public boolean copy(String strPath, String copyPath) {

        // Recursively copies the contents of strPath, not the directory itself, into copyPath,
        // creating directories as needed and overwriting same-named files. It returns false at the
        // first failure and leaves whatever was already copied. For example,
        // /x/update/index.android.bundle ends up at copyPath/index.android.bundle.
        Log.e(TAG, "copy: "+ strPath +"  "+copyPath );
        File sourceDir = new File(strPath);
        if (!sourceDir.exists()) return false;
        File[] files = sourceDir.listFiles();
        File targetDir = new File(copyPath);
        if(!targetDir.exists()) {
            targetDir.mkdirs();
        }
        for (int i = 0; i < files.length; i++) {
            if(files[i].isDirectory()) {  //递归拷贝子文件夹
                if (!copy(files[i].getPath(), copyPath + "/" + files[i].getName())) return false;
            }else {  // 拷贝文件
                if (copySdcardFile(files[i].getPath(), copyPath + "/" + files[i].getName()) != 0) return false;
            }
        }
        return true;
    }

    //复制单个文件
    public int copySdcardFile(String oldPath,String newPath) {
        // Streams the file in 1 KB chunks and returns 0 on success or -1 on any exception. read
        // returns -1 at end of file, which ends the loop. Both streams are closed by
        // try-with-resources.
        try (InputStream fis = new FileInputStream(oldPath);
             OutputStream fos = new FileOutputStream(newPath)) {

            byte[] buf = new byte[1024];

            int len;

            while ((len = fis.read(buf)) > 0) {

                fos.write(buf, 0, len);

            }

            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Deletes depth-first so each directory is already empty when delete is called on it.
     * Individual delete results are ignored.
     */
    private void deleteFolder(File folder) {
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            if (null != files) {
                for (File file : files) {
                    deleteFolder(file);
                }
            }
        }
        folder.delete();
    }

}
