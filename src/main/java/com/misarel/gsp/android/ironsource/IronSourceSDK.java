/*
 * Wraps the ironSource mediation SDK in static state for rewarded video. setMainActivity must be
 * called first, because the SDK calls use the stored activity. initSDK fetches the advertiser id
 * on a background thread, then on the main thread registers listeners, sets the user id and
 * initialises the rewarded-video unit. Once that is done, isInited lets onResume and onPause
 * forward lifecycle calls.
 */
package com.misarel.gsp.android.ironsource;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.integration.IntegrationHelper;
import com.ironsource.mediationsdk.logger.IronSourceLogger;
import com.ironsource.mediationsdk.logger.LogListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class IronSourceSDK {

  private static AtomicBoolean isInited = new AtomicBoolean(false);
  private static Activity activity;
  private static final String APP_KEY = "YOUR_IRONSOURCE_APP_KEY";
  private static final String FALLBACK_USER_ID = "userId";

  public static void setMainActivity(Activity mainActivity) {
    activity = mainActivity;
  }

  public static void openDebug() {
    IntegrationHelper.validateIntegration(activity);

    /**
     * 验证广告数据接入是否正确
     * 注意！此项功能仅用于测试，正式版本中，请删除/注释掉如下代码行
     */
    IronSource.setAdaptersDebug(true);

  }

  public static void initSDK() {
    Log.i("IronSourceSDK", "initSDK: " + isInited.get());
    // isInited is set only after the init task finishes, so this check skips work only once
    // initialisation has completed.
    if (isInited.get()) return;

    startIronSourceInitTask();
  }

  private static void startIronSourceInitTask() {
    new AsyncTask<Void, Void, String>() {
      @Override
      protected String doInBackground(Void... params) {
        // The id lookup runs off the main thread; its result reaches onPostExecute, which runs on
        // the main thread.
        return IronSource.getAdvertiserId(activity);
      }

      @Override
      protected void onPostExecute(String advertiserId) {
        // A null or empty advertiser id falls back to the fixed user id string.
        initIronSource(APP_KEY, TextUtils.isEmpty(advertiserId) ? FALLBACK_USER_ID : advertiserId);
        isInited.set(true);
      }
    }.execute();
  }

  private static void initIronSource(String appKey, String advertiserId) {
    // Listeners are registered before init, so the SDK has them from its first event.
    IronSource.setRewardedVideoListener(RewardedVideoListenerImpl.getInstance());
    IronSource.setLogListener(new LogListener() {
      @Override
      public void onLog(IronSourceLogger.IronSourceTag ironSourceTag, String message, int logLevel) {
        Log.i(ironSourceTag.toString(), "onLog: " + message + ", i = " + logLevel);
      }
    });
    IronSource.setUserId(advertiserId);
    IronSource.init(activity, appKey, IronSource.AD_UNIT.REWARDED_VIDEO);
  }

  public static void onResume() {
    if (isInited.get()) {
      IronSource.onResume(activity);
    }
  }

  public static void onPause() {
    if (isInited.get()) {
      IronSource.onPause(activity);
    }
  }

  public static void showVideo() {
    IronSource.showRewardedVideo();
  }

  public static boolean isRewardedVideoAvailable() {
    return IronSource.isRewardedVideoAvailable();
  }
}
