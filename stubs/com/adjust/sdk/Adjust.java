// Stand-in for the Adjust SDK: there is no Adjust server here, so events and opened links are only
// written to the log (tag "Adjust").
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

public class Adjust {
    private static final String TAG = "Adjust";

    public static void trackEvent(AdjustEvent event) {
        Log.i(TAG, "event " + event.eventToken + " orderId=" + event.orderId + " revenue=" + event.revenue
                + " " + event.currency);
    }

    public static void appWillOpenUrl(Uri url, Context context) {
        if (url != null) {
            Log.i(TAG, "opened by " + url);
        }
    }
}
