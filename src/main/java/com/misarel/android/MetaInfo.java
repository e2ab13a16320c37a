/*
 * Gathers device and package facts: init keeps the application context and reads the package name,
 * version name and a device address once, and those getters return the cached values. Locale,
 * build and file-system facts are read afresh on each call. The cached getters return null, and
 * the file getters fail, until init has run.
 */
package com.misarel.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.util.Locale;

/**
 * Device and package facts, available from the application's attachBaseContext on.
 */
public class MetaInfo {

    public enum NetOperatorType {
        CHINA_MOBILE, CHINA_UNICOM, CHINA_TELECOM, UNKNOWN
    }

    private static Context context;
    private static String packageName;
    private static String apkVersion;
    private static String macAddress;

    public static void init(Context ctx) {
        // Uses the given context when getApplicationContext returns null, so context is set either
        // way.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        packageName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            apkVersion = info.versionName;
        } catch (Exception e) {
            apkVersion = "";
        }
        macAddress = readMacAddress();
    }

    /**
     * Prefers the Wi-Fi MAC address. When the Wi-Fi service, its connection info or the address is
     * missing, or the lookup throws, it returns the ANDROID_ID setting instead.
     */
    private static String readMacAddress() {
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
            if (info != null && info.getMacAddress() != null) {
                return info.getMacAddress();
            }
        } catch (Exception e) {
            // no wifi access
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getPackageName() {
        return packageName;
    }

    public static String getApkVersion() {
        return apkVersion;
    }

    public static String getMacAddress() {
        return macAddress;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public static String getMachineType() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getDeviceName() {
        return Build.DEVICE;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * True as soon as any of the three listed su paths exists; nothing else is checked.
     */
    public static boolean isJailbreak() {
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/data/bin/su"}) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getCpuAbi() {
        // The first supported ABI is the preferred one; the fixed name only covers an empty list.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "armeabi-v7a";
    }

    public static String getFilesDir() {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * The folder of crash reports: the Java crash handler writes its files here.
     */
    public static String getCrashLogDir() {
        // A sibling of the files folder under the same parent; only the path is built here, and
        // the folder is not created.
        return new File(context.getFilesDir().getParentFile(), "errorlogs").getAbsolutePath();
    }
}
