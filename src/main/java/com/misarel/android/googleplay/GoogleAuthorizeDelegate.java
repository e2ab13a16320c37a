/*
 * Passes the login calls straight to the LoginPlatformForGoogle singleton and reports the platform
 * as always installed.
 */
package com.misarel.android.googleplay;

import com.misarel.android.InvokeCallback;
import com.misarel.android.platform.AuthorizeDelegate;

import java.util.Map;

/**
 * Google as an APS login (AuthorizeType.Google), over LoginPlatformForGoogle. Leaderboards, scores
 * and friends are not offered.
 */
public class GoogleAuthorizeDelegate implements AuthorizeDelegate {

    @Override
    public boolean isPlatformInstalled() {
        return true;
    }

    @Override
    public boolean isLogin() {
        // Signed in means the singleton holds an account from a successful sign-in.
        return LoginPlatformForGoogle.getInstance().isLogin();
    }

    @Override
    public void login(InvokeCallback callback) {
        // The result arrives later, through the sign-in screen's result, on the GL thread.
        LoginPlatformForGoogle.getInstance().login(callback);
    }

    @Override
    public void logout(InvokeCallback callback) {
        LoginPlatformForGoogle.getInstance().logout(callback);
    }

    @Override
    public Map<String, String> getAccountInfo() {
        return LoginPlatformForGoogle.getInstance().getAccountInfo();
    }

    @Override
    public void getUserProfile(InvokeCallback callback) {
        // Answers at once on the calling thread: the account info map when signed in, else error
        // code 0.
        if (isLogin()) {
            callback.onSuccess(getAccountInfo());
        } else {
            callback.onError(0, "google not login yet!");
        }
    }

    @Override
    public void showLeaderBoard() {
    }

    @Override
    public void submitUserScore(long type, double score, InvokeCallback callback) {
    }

    @Override
    public void getFriends(long type, long limit, InvokeCallback callback) {
    }

    @Override
    public void inviteFriends(InvokeCallback callback) {
    }
}
