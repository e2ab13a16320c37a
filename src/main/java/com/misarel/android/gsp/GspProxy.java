package com.misarel.android.gsp;

/**
 * The game's settings for the GSP environment, given before it is created. The DC unique key set
 * here is the one GspResConfig hands to the environment.
 */
public class GspProxy {
    private static final GspProxy instance = new GspProxy();

    private String dcUniqKey;

    public static GspProxy getInstance() {
        return instance;
    }

    public void setDcUniqKey(String dcUniqKey) {
        this.dcUniqKey = dcUniqKey;
    }

    public String getDcUniqKey() {
        return dcUniqKey;
    }
}
