// Stand-in for the Facebook SDK: there is no Facebook service to set up, so initialising only
// notes that the app did it (login refuses to start before).
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static volatile boolean initialized;

    public static void sdkInitialize(Context context) {
        initialized = context != null;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
