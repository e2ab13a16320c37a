package com.misarel.android.platform;

import com.misarel.android.InvokeCallback;

import java.util.Map;

/**
 * A login platform that Lua registers in APSManager by type and calls through.
 */
public interface AuthorizeDelegate {
    boolean isPlatformInstalled();

    boolean isLogin();

    void login(InvokeCallback callback);

    void logout(InvokeCallback callback);

    Map<String, String> getAccountInfo();

    void getUserProfile(InvokeCallback callback);

    void showLeaderBoard();

    void submitUserScore(long type, double score, InvokeCallback callback);

    void getFriends(long type, long limit, InvokeCallback callback);

    void inviteFriends(InvokeCallback callback);
}
