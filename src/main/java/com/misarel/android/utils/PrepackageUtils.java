package com.misarel.android.utils;

/**
 * Holds whether this build is a pre-packaged one (config IsPrePackage), set by MainActivity.
 */
public class PrepackageUtils {

    private static PrepackageUtils instance;

    public boolean isPrePackage;

    public static synchronized PrepackageUtils getInstance() {
        if (instance == null) {
            instance = new PrepackageUtils();
        }
        return instance;
    }
}
