/*
 * Answers connectivity questions from the system's active network. Both methods go through
 * getActiveNetworkInfo and treat a missing service or network as offline.
 */
package com.misarel.gsp.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /** Whether any network (Wi-Fi, mobile, Ethernet...) is connected. */
    public static boolean isConnect(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /** The connected network's kind: "wifi", "mobile", "ethernet" or "other"; "none" offline. */
    public static String getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // A network that exists but is still connecting counts as "none", the same as having no
        // network.
        if (info == null || !info.isConnected()) {
            return "none";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            default:
                // Any other transport, such as Bluetooth tethering or a VPN, gives "other".
                return "other";
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getSystemService may return null, and getActiveNetworkInfo returns null when there is no
        // default network; both cases end as null here.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
