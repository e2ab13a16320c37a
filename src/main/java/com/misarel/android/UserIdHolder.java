package com.misarel.android;

import com.misarel.gsp.android.BasicEnvironment;

/**
 * Holds the current userId and passes changes on to BasicEnvironment
 */
public class UserIdHolder {
    private static String userId;

    public static String getUserId() {
        return userId;
    }

    public static void setUserId(String userId) {
        UserIdHolder.userId = userId;
        BasicEnvironment.getInstance().changeGameUserId(userId, "clover");
    }
}
