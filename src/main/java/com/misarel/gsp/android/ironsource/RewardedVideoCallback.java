/*
 * Receives rewarded-video events, which RewardedVideoListenerImpl forwards on the GL thread.
 */
package com.misarel.gsp.android.ironsource;

public interface RewardedVideoCallback {
  void onStarted();

  void onEnded();

  void onOpened();

  void onClosed();

  void onStartedLog(final String placeId);

  void onShowFailed(final int errorCode, final String errorMessage);
}
