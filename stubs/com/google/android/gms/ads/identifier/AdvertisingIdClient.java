// Stand-in for Google Play services' advertising id: Play services are not on this device, so
// asking for the id fails as the real client does without them.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        throw new IOException("Google Play services is not available");
    }

    public static class Info {
        private String id;

        public String getId() {
            return id;
        }
    }
}
