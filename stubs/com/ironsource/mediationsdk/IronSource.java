/*
 * Stand-in for the IronSource mediation SDK's entry class (com.ironsource.mediationsdk), an ad
 * service that is not served and is not rebuilt here. It keeps only the members this project
 * calls. No ad network is reached, so no rewarded video is ever available: showing one fails
 * through the rewarded-video listener. Init, resume and pause are reported to the log listener.
 */
package com.ironsource.mediationsdk;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Arrays;

public class IronSource {

    public enum AD_UNIT {
        REWARDED_VIDEO
    }

    /** Error code given when a video is asked for and none has been loaded. */
    private static final int ERROR_NO_ADS_TO_SHOW = 1;

    private static final int LOG_LEVEL_INFO = 1;

    private static RewardedVideoListener rewardedVideoListener;
    private static LogListener logListener;
    private static String userId;
    private static boolean adaptersDebug;

    /** The device's advertising id, or null when it cannot be had. */
    public static String getAdvertiserId(Context context) {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            log(IronSourceLogger.IronSourceTag.NATIVE, "getAdvertiserId: " + e.getMessage());
            return null;
        }
    }

    public static void setRewardedVideoListener(RewardedVideoListener listener) {
        rewardedVideoListener = listener;
    }

    public static void setLogListener(LogListener listener) {
        logListener = listener;
    }

    public static void setUserId(String id) {
        userId = id;
    }

    public static void setAdaptersDebug(boolean enabled) {
        adaptersDebug = enabled;
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
        log(IronSourceLogger.IronSourceTag.API, "init(appKey:" + appKey + ", userId:" + userId
                + ", adUnits:" + Arrays.toString(adUnits) + ", adaptersDebug:" + adaptersDebug + ")");
        if (rewardedVideoListener != null) {
            rewardedVideoListener.onRewardedVideoAvailabilityChanged(false);
        }
    }

    public static void onResume(Activity activity) {
        log(IronSourceLogger.IronSourceTag.API, "onResume()");
    }

    public static void onPause(Activity activity) {
        log(IronSourceLogger.IronSourceTag.API, "onPause()");
    }

    public static boolean isRewardedVideoAvailable() {
        return false;
    }

    public static void showRewardedVideo() {
        log(IronSourceLogger.IronSourceTag.API, "showRewardedVideo()");
        if (rewardedVideoListener != null) {
            rewardedVideoListener.onRewardedVideoAdShowFailed(
                    new IronSourceError(ERROR_NO_ADS_TO_SHOW, "Rewarded Video - No ads to show"));
        }
    }

    private static void log(IronSourceLogger.IronSourceTag tag, String message) {
        if (logListener != null) {
            logListener.onLog(tag, message, LOG_LEVEL_INFO);
        }
    }
}
