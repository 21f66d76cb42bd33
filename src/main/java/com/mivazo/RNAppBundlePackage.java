/*
 * Registers RNAppBundleModule with React Native and provides the static helpers that choose and
 * locate downloaded bundles. Bundles live under <filesDir>/appbundle/<versionName>/<bundle
 * number>/index.android.bundle and are tracked by the JSON pack info in the "RNAppBundle"
 * SharedPreferences. The constructor stores the instance in a static field. rollback,
 * getAppVersionName, getPackageForVersion and getCurrentPackPath dereference that field, so the
 * package must be constructed before they are called; bundleURL instead returns the asset bundle
 * while it is unset. bundleURL returns a downloaded bundle's path only when the file exists and
 * matches the app's versionName.
 */
package com.mivazo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RNAppBundlePackage implements ReactPackage {
    /**
     * 包储存目录
     */
    public static final String PACKAGE_KEY = "appbundle";
    /**
     * 包信息储存key
     */
    public static final String PACK_INFO_KEY = "packInfoKey";
    /**
     * 当前版本key
     */
    public static final String CURRENT_VERSION_KEY = "currentVersion";
    /**
     * 最后一次更新的版本key
     */
    public static final String LAST_VERSION_KEY = "lastVersion";
    /**
     * 上一个版本key
     */
    public static final String PREVIOUS_VERSION_KEY = "previousVersion";
    /**
     * 是否第一次加载key
     */
    public static final String IS_FIRST_TIME_KEY = "isFirstTime";
    /**
     * 第一次是否加载成功key
     */
    public static final String IS_FIRST_LOAD_OK_KEY = "isFirstLoadOk";
    /**
     * bundle 文件名
     */
    public static final String BUNDLE_FILE = "index.android.bundle";
    /**
     * 文件根目录
     */
    private String mDocumentsDirectory;
    /**
     * 当前实例
     */
    private static RNAppBundlePackage mCurrentInstance;
    /**
     * Supplies the preferences, package manager and files directory to the static helpers, through
     * mCurrentInstance.
     */
    private Context mContext;

    private static final String TAG = "RNAppBundleModule";


    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new module is created for each React context.
        return Arrays.<NativeModule>asList(new RNAppBundleModule(reactContext));
    }

    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    public RNAppBundlePackage(Context context) {
        // The most recently constructed instance wins, and all static helpers use its context.
        mCurrentInstance = this;
        mContext = context;
        mDocumentsDirectory = context.getFilesDir().getAbsolutePath();
        Log.e(TAG, "RNAppBundleModule: " + mDocumentsDirectory );
    }


    public static String bundleURL() {

        if (mCurrentInstance != null) {


            SharedPreferences sharedPref = mCurrentInstance.mContext.getSharedPreferences("RNAppBundle", Context.MODE_PRIVATE);
            String infoString = sharedPref.getString(RNAppBundlePackage.PACK_INFO_KEY, "{}");

            try {
                JSONObject packInfo = new JSONObject(infoString);
                boolean isFirstTime = packInfo.optBoolean(IS_FIRST_TIME_KEY);
                boolean isFirstLoadOk = packInfo.optBoolean(IS_FIRST_LOAD_OK_KEY);
                // Rollback happens when both flags are false: an update was loaded once, which
                // cleared isFirstTime, and markSuccess never ran. Empty info "{}" also yields
                // false/false. rollback() then finds no previous version, stores
                // isFirstLoadOk=true and returns null, so the asset bundle is used.
                boolean rollback = !isFirstTime && !isFirstLoadOk;

                JSONObject versionInfo;

                if (rollback) {
                    versionInfo = rollback();
                } else {
                    versionInfo = packInfo.optJSONObject(CURRENT_VERSION_KEY);
                    // Clearing isFirstTime on this launch means the next launch rolls back unless
                    // markSuccess runs in between.
                    if (isFirstTime) {
                        sharedPref.edit().putString(RNAppBundlePackage.PACK_INFO_KEY,
                                packInfo.put(RNAppBundlePackage.IS_FIRST_TIME_KEY, false).toString()).apply();
                    }
                }

                if (versionInfo != null) {
                    String bundleVersion = versionInfo.getString("version");
                    int packageVersion = versionInfo.getInt("bundle");
                    File currentPackPath = getPackageForVersion(bundleVersion, packageVersion);
                    File bundleFile = new File(currentPackPath, BUNDLE_FILE);
                    String currentVersion = getAppVersionName();

                    // After an app upgrade, e.g. from 1.2.0 to 1.3.0, a bundle downloaded for
                    // 1.2.0 fails this check and the asset bundle is used.
                    if(bundleFile.exists() && currentVersion.equals(bundleVersion)) {
                        return bundleFile.getAbsolutePath();
                    }
                }
            } catch (JSONException e) {
                Log.e("AppBundleUpdate", "解析包信息失败", e);
            }
        }
        Log.e(TAG, "bundleURL: " + "没有更新" );
        return "assets://index.android.bundle";
    }

    /**
     * Promotes previousVersion to current, or clears current when there is no previous version.
     * previousVersion itself is kept, so repeated rollbacks land on the same bundle. The bundle is
     * marked confirmed so it is not rolled back again. Returns the new current manifest or null.
     */
    public static JSONObject rollback() {
        SharedPreferences sharedPref = mCurrentInstance.mContext.getSharedPreferences("RNAppBundle", Context.MODE_PRIVATE);
        String infoString = sharedPref.getString(RNAppBundlePackage.PACK_INFO_KEY, "{}");

        try {
            JSONObject packInfo = new JSONObject(infoString);

            if (packInfo.has(PREVIOUS_VERSION_KEY)) {
                packInfo.put(CURRENT_VERSION_KEY, packInfo.get(PREVIOUS_VERSION_KEY));
            } else {
                packInfo.remove(CURRENT_VERSION_KEY);
            }

            packInfo.put(IS_FIRST_TIME_KEY, false);
            packInfo.put(IS_FIRST_LOAD_OK_KEY, true);

            sharedPref.edit().putString(RNAppBundlePackage.PACK_INFO_KEY, packInfo.toString()).apply();


            return packInfo.optJSONObject(CURRENT_VERSION_KEY);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String appendPathComponent(String base, String newPath) {
        return new File(base, newPath).getAbsolutePath();
    }

    /**
     * The manifest is expected to carry "version" (an app versionName) and "bundle" (an integer),
     * as updateBundle reads them. Returns null when the file is absent or unreadable.
     */
    public static JSONObject getBundleInfoForPath(String path) {
        File manifestFile = new File(path, "bundleVersion.json");

        if (manifestFile.exists()) {
            return readFile(manifestFile);
        } else {
            return null;
        }
    }

    private static JSONObject readFile(File file) {
        try (InputStream inputStream = new FileInputStream(file)) {
            // For a FileInputStream on a regular file, available() gives the remaining byte count,
            // which is used here as the file size.
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            String json = new String(buffer, "UTF-8");

            return new JSONObject(json);
        } catch (IOException | JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the manifest versionName, or "" when the package lookup fails.
     */
    public static String getAppVersionName() {
        try {
            PackageInfo pInfo = mCurrentInstance.mContext.getPackageManager().getPackageInfo(mCurrentInstance.mContext.getPackageName(), 0);
            return pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Builds the path only and creates nothing; e.g. ("1.2.0", 5) gives
     * <filesDir>/appbundle/1.2.0/5.
     */
    public static File getPackageForVersion(String appVersion, int packageVersion) {
        File bundleDir = new File(mCurrentInstance.mContext.getFilesDir(), PACKAGE_KEY);
        File versionDir = new File(bundleDir, appVersion);
        return new File(versionDir, String.valueOf(packageVersion));
    }

    public static File getCurrentPackPath() {
        SharedPreferences sharedPref = mCurrentInstance.mContext.getSharedPreferences("RNAppBundle", Context.MODE_PRIVATE);
        // A null default distinguishes "never saved" from saved info.
        String infoString = sharedPref.getString(RNAppBundlePackage.PACK_INFO_KEY, null);

        if (infoString != null) {
            try {
                // getJSONObject throws when currentVersion is missing, for instance after a
                // rollback with no previous version. That case ends in the null return below.
                JSONObject currentVersion = new JSONObject(infoString).getJSONObject(RNAppBundlePackage.CURRENT_VERSION_KEY);
                return getPackageForVersion(currentVersion.getString("version"), currentVersion.getInt("bundle"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

}
