/*
 * Static holder for the main activity and the platform type. Both are set by callers and read
 * elsewhere, and the getters load string resources through ACTIVITY.
 */
package com.misarel.android;

import com.misarel.android.platform.PlatformType;

/**
 * hold MainActivity and the platform type
 * your MainActivity should extends BaseActivity
 */
public class MainActivityHolder {
    /**
     * Null until setActivity is called; the three getters below throw NullPointerException before
     * then.
     */
    public static BaseActivity ACTIVITY;
    /**
     * HE_GLOBAL until setPlatformType replaces it.
     */
    public static PlatformType PLATFORM = PlatformType.HE_GLOBAL;
    public static String AppNameType = "normal";

    public static void setActivity(BaseActivity activity) {
        ACTIVITY = activity;
    }

    public static void setPlatformType(PlatformType platformType) {
        PLATFORM = platformType;
    }

    public static String getAppName(){
        return ACTIVITY.getResources().getString(R.string.animal_app_name);
    }

    public static String getProviderName(){
        return ACTIVITY.getResources().getString(R.string.animal_company_name);
    }

    public static String getFCTel(){
        return ACTIVITY.getResources().getString(R.string.animal_fc_tel);
    }
}
