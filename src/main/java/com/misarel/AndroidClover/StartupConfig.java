/*
 * Holds app-wide startup settings in static fields, filled from the app_cfg object of the
 * config.json asset and read afterwards through static getters. init(Context) reads the asset as
 * UTF-8 text and passes it to init(String), which parses it and overwrites every field. Getters
 * called before any successful init return false for flags and null for strings.
 */
package com.misarel.AndroidClover;

import android.content.Context;

import java.io.InputStream;

import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class StartupConfig {
    private static boolean LocalDevelopMode;
    private static boolean DisplayFps;
    private static String ResolutionPolicy;
    private static boolean ExternalLibLoaderEnabled;
    private static boolean LogServiceEnabled;
    private static String LogUploadUrl;
    private static boolean CIServiceEnabled;
    private static String CIServiceUrl;
    private static String DcUrl;
    private static String DcUniqueKey;
    private static String StaticSettingsUrl;
    private static String DynamicHost;
    private static boolean LuaDebugEnable;
    private static String LuaDebugIdeIp;
    private static String LuaDebugMode;
    private static String GspAppId;
    private static String GspSecretKey;
    private static String QzoneAppId;
    private static String FacebookAppId;
    private static String PlatformName;
    private static String AppNameType;
    private static boolean IsPrePackage;

    /**
     * Throws JSONException if content is not a JSON object or has no app_cfg object. That happens
     * before any field is written, so a failed call leaves all earlier values untouched. Inside
     * app_cfg the opt lookups never throw: a missing or unconvertible key gives false for a flag
     * and an empty string for text, so after a successful call no string field is null. For
     * example, {"app_cfg":{"DisplayFps":true}} sets DisplayFps to true, every other flag to false
     * and every string to empty.
     */
    public static void init(String content) throws JSONException {
        JSONObject json = new JSONObject(content).getJSONObject("app_cfg");
        LocalDevelopMode = json.optBoolean("LocalDevelopMode");
        DisplayFps = json.optBoolean("DisplayFps");
        ResolutionPolicy = json.optString("ResolutionPolicy");
        ExternalLibLoaderEnabled = json.optBoolean("ExternalLibLoaderEnabled");
        LogServiceEnabled = json.optBoolean("LogServiceEnabled");
        LogUploadUrl = json.optString("LogUploadUrl");
        CIServiceEnabled = json.optBoolean("CIServiceEnabled");
        CIServiceUrl = json.optString("CIServiceUrl");
        DcUrl = json.optString("DcUrl");
        DcUniqueKey = json.optString("DcUniqueKey");
        StaticSettingsUrl = json.optString("StaticSettingsUrl");
        LuaDebugEnable = json.optBoolean("LuaDebugEnable");
        LuaDebugIdeIp = json.optString("LuaDebugIdeIp");
        LuaDebugMode = json.optString("LuaDebugMode");
        GspAppId = json.optString("GspAppId");
        GspSecretKey = json.optString("GspSecretKey");
        QzoneAppId = json.optString("QzoneAppId");
        FacebookAppId = json.optString("FacebookAppId");
        PlatformName = json.optString("PlatformName");
        AppNameType = json.optString("AppNameType");
        DynamicHost = json.optString("DynamicHost");
        IsPrePackage = json.optBoolean("IsPrePackage");
    }


    /**
     * Parse failures are only printed, so the app carries on with whatever values the fields
     * already held. If the asset cannot be read, getStringFromAssets returns an empty string,
     * which init(String) rejects with a JSONException that is caught here.
     */
    public static void init(Context context) {
        String content = getStringFromAssets(context, "config.json");
        try {
            init(content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Reads the asset into a buffer sized by available() and decodes it as UTF-8. Any exception is
     * printed and an empty string is returned instead of being thrown.
     */
    private static String getStringFromAssets(Context context, String filename) {
        String res = "";
        try {
            InputStream is = context.getAssets().open(filename);

            int size = is.available();

            byte[] buffer = new byte[size];
            is.read(buffer);
            res = EncodingUtils.getString(buffer, "utf-8");
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Each getter returns the value stored by the last successful init(String); nothing rereads or
     * recomputes it.
     */
    public static boolean isLocalDevelopMode() {
        return LocalDevelopMode;
    }


    public static boolean isDisplayFps() {
        return DisplayFps;
    }


    public static String getResolutionPolicy() {
        return ResolutionPolicy;
    }


    public static boolean isExternalLibLoaderEnabled() {
        return ExternalLibLoaderEnabled;
    }


    public static boolean isLogServiceEnabled() {
        return LogServiceEnabled;
    }


    public static String getLogUploadUrl() {
        return LogUploadUrl;
    }


    public static boolean isCIServiceEnabled() {
        return CIServiceEnabled;
    }


    public static String getCIServiceUrl() {
        return CIServiceUrl;
    }


    public static String getDcUrl() {
        return DcUrl;
    }


    public static String getDcUniqueKey() {
        return DcUniqueKey;
    }


    public static String getStaticSettingsUrl() {
        return StaticSettingsUrl;
    }


    public static String getDynamicHost() {
        return DynamicHost;
    }


    public static boolean isLuaDebugEnable() {
        return LuaDebugEnable;
    }


    public static String getLuaDebugIdeIp() {
        return LuaDebugIdeIp;
    }


    public static String getLuaDebugMode() {
        return LuaDebugMode;
    }


    public static String getGspAppId() {
        return GspAppId;
    }


    public static String getGspSecretKey() {
        return GspSecretKey;
    }


    public static String getQzoneAppId() {
        return QzoneAppId;
    }


    public static String getFacebookAppId() {
        return FacebookAppId;
    }


    public static String getPlatformName() {
        return PlatformName;
    }


    public static String getAppNameType() {
        return AppNameType;
    }


    public static boolean isPrePackage() {
        return IsPrePackage;
    }
}
