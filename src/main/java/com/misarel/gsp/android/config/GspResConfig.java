/*
 * Reads the build's GSP settings by resource name. Each public getter forms a fixed name,
 * sometimes with a channel id or platform name spliced in, and passes it to getString, which
 * returns the text or null. Only getDcUniqueKey checks a runtime value first, and only
 * getHeLoginPlatforms turns a setting into a list.
 */
package com.misarel.gsp.android.config;

import android.content.Context;

import com.misarel.android.gsp.GspProxy;
import com.misarel.gsp.android.dc.model.DcServerNode;
import com.misarel.gsp.android.utils.ContextUtils;

/**
 * The GSP settings of the build: string resources of the app (res/values/gsp.xml), read by name.
 * A setting that is not there reads as null.
 */
public class GspResConfig {

    /**
     * A resource id of 0 is taken as not found, so a missing name gives null instead of an
     * exception from getString.
     */
    private static String getString(Context context, String name) {
        int id = ContextUtils.getResIdByString(context, "string", name);
        return id == 0 ? null : context.getString(id);
    }

    public static String getGspAppId(Context context) {
        return getString(context, "gsp_app_id");
    }

    public static DcServerNode getDcServerNode(Context context) {
        return DcServerNode.valueOf(getString(context, "gsp_dc_server_node"));
    }

    /** The key the game set through GspProxy, else the configured one. */
    public static String getDcUniqueKey(Context context) {
        // Only null falls through to the setting; a key the game set to an empty string is
        // returned as it is.
        String key = GspProxy.getInstance().getDcUniqKey();
        return key != null ? key : getString(context, "gsp_dc_unique_key");
    }

    public static String getDcPlatform(Context context) {
        return getString(context, "gsp_dc_platform");
    }

    public static String getDcSubPlatform(Context context) {
        return getString(context, "gsp_dc_sub_platform");
    }

    public static String getDefaultZoneId(Context context) {
        return getString(context, "gsp_default_zone_id");
    }

    public static String getDefaultServerId(Context context) {
        return getString(context, "gsp_default_server_id");
    }

    public static String getDefaultServerName(Context context) {
        return getString(context, "gsp_default_server_name");
    }

    public static String getBridgeClassName(Context context) {
        return getString(context, "gsp_bridge_class_name");
    }

    public static String getNotificationKey(Context context) {
        return getString(context, "gsp_notification_key");
    }

    public static String getNotificationPushUrl(Context context) {
        return getString(context, "gsp_notification_push_url");
    }

    /**
     * The id is appended in decimal, so channel 53 reads "gsp_payment_channel_class_name_53".
     */
    public static String getPaymentChannelClassName(Context context, int channelId) {
        return getString(context, "gsp_payment_channel_class_name_" + channelId);
    }

    /** Ends with "/". */
    public static String getPaymentHost(Context context) {
        return getString(context, "gsp_payment_host");
    }

    /** The same server over plain http, ends with "/". */
    public static String getPaymentHost_http(Context context) {
        return getString(context, "gsp_payment_host_http");
    }

    public static String getLogCenterHost(Context context) {
        return getString(context, "gsp_log_center_host");
    }

    /** The names of the HE login platforms, comma separated in the setting. */
    public static String[] getHeLoginPlatforms(Context context) {
        String platforms = getString(context, "gsp_he_login_platforms");
        // A blank or missing setting gives an empty array, never null. Commas may carry spaces, so
        // " google , fb" gives ["google","fb"], and a trailing comma adds no empty entry because
        // split drops trailing empty strings.
        return platforms == null || platforms.trim().isEmpty() ? new String[0] : platforms.trim().split("\\s*,\\s*");
    }

    /**
     * For platform "google" the name read is "gsp_he_login_platform_google_class_name".
     */
    public static String getHeLoginPlatformClassName(Context context, String platform) {
        return getString(context, "gsp_he_login_platform_" + platform + "_class_name");
    }
}
