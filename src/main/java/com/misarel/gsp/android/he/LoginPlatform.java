package com.misarel.gsp.android.he;

import android.app.Activity;

/**
 * One login platform of the HE bridge, created by class name from the configuration.
 */
public interface LoginPlatform {

    interface LoginPlatformCallback {
        void onLoginSuccess(String userId, String token, String customJSON);

        void onLoginFailure();

        void onLoginAbort();

        void onLogoutSuccess();

        void onLogoutFailure();

        void onRefreshToken(String userId, String token, String customJSON);
    }

    void init(Activity activity, LoginPlatformCallback callback);

    void login();

    void logout();

    String getDisplayName();

    int getIconResId();
}
