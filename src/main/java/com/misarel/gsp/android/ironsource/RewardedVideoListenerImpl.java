/*
 * Receives rewarded-video events from the ironSource SDK through one shared instance. It forwards
 * opened, closed, started, ended and show-failed events to whichever RewardedVideoCallback is set,
 * posting each onto the GL thread of MainActivityHolder.ACTIVITY. The callback lives in an
 * AtomicReference, so it can be swapped from another thread while SDK events arrive. Each handler
 * reads it once into a local, so the null check and the call use the same object. Availability
 * changes and rewards are only logged, and clicks are ignored.
 */
package com.misarel.gsp.android.ironsource;

import android.util.Log;

import com.misarel.android.MainActivityHolder;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.concurrent.atomic.AtomicReference;

public class RewardedVideoListenerImpl implements RewardedVideoListener {

  /**
   * Kept within 23 characters, the tag length older Android releases accept.
   */
  private static final String TAG = "RewardedVideoListenerIm";

  /**
   * Eagerly created singleton; IronSourceSDK registers this same instance with the SDK.
   */
  private static RewardedVideoListenerImpl instance = new RewardedVideoListenerImpl();
  private AtomicReference<RewardedVideoCallback> videoCallback = new AtomicReference<>();

  public static RewardedVideoListenerImpl getInstance() {
    return instance;
  }

  public static void updateVideoCallback(RewardedVideoCallback videoCallback) {
    getInstance().setVideoCallback(videoCallback);
  }

  /**
   * Replaces any previous callback; setting null stops forwarding of later events.
   */
  public void setVideoCallback(RewardedVideoCallback videoCallback) {
    this.videoCallback.getAndSet(videoCallback);
  }

  public RewardedVideoCallback getVideoCallback() {
    return videoCallback.get();
  }

  @Override
  public void onRewardedVideoAdOpened() {
    // The log records whether a callback is set and which thread delivered the event.
    Log.i(TAG, "onRewardedVideoAdOpened : " + (videoCallback.get() != null) + ", " + Thread.currentThread());
    final RewardedVideoCallback callback = videoCallback.get();
    if (callback != null) {
      // The callback current now is the one told on the GL thread, even if it is replaced before
      // the runnable runs.
      MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
        @Override
        public void run() {
          callback.onOpened();
        }
      });
    }
  }

  @Override
  public void onRewardedVideoAdClosed() {
    Log.i(TAG, "onRewardedVideoAdClosed : " + (videoCallback.get() != null) + ", " + Thread.currentThread());
    final RewardedVideoCallback callback = videoCallback.get();
    if (callback != null) {
      MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
        @Override
        public void run() {
          callback.onClosed();
        }
      });
    }
  }

  @Override
  public void onRewardedVideoAvailabilityChanged(boolean available) {
    Log.i(TAG, "onRewardedVideoAvailabilityChanged " + available);
  }

  @Override
  public void onRewardedVideoAdStarted() {
    Log.i(TAG, "onRewardedVideoAdStarted : " + (videoCallback.get() != null) + ", " + Thread.currentThread());
    final RewardedVideoCallback callback = videoCallback.get();
    if (callback != null) {
      MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
        @Override
        public void run() {
          callback.onStarted();
        }
      });
    }
  }

  @Override
  public void onRewardedVideoAdEnded() {
    Log.i(TAG, "onRewardedVideoAdEnded : " + (videoCallback.get() != null) + ", " + Thread.currentThread());
    final RewardedVideoCallback callback = videoCallback.get();
    if (callback != null) {
      MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
        @Override
        public void run() {
          callback.onEnded();
        }
      });
    }
  }

  @Override
  public void onRewardedVideoAdRewarded(final Placement placement) {
    Log.i(TAG, "onRewardedVideoAdRewarded " + placement);
  }

  @Override
  public void onRewardedVideoAdShowFailed(final IronSourceError ironSourceError) {
    // The error code and message are read again from the same error object when the posted
    // runnable runs on the GL thread.
    Log.i(TAG, "onRewardedVideoAdShowFailed : " + (videoCallback.get() != null) + ", " + Thread.currentThread() + ", " + ironSourceError.getErrorCode() + ", " + ironSourceError.getErrorMessage());
    final RewardedVideoCallback callback = videoCallback.get();
    if (callback != null) {
      MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
        @Override
        public void run() {
          callback.onShowFailed(ironSourceError.getErrorCode(), ironSourceError.getErrorMessage());
        }
      });
    }
  }

  @Override
  public void onRewardedVideoAdClicked(Placement placement) {
  }
}
