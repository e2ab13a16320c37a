/*
 * Adapts the Facebook login flow to the LoginPlatform interface. init stores the activity and
 * registers the callback on the Sdk singleton, login opens FacebookActivity, and logout signs out
 * through Sdk. init must run first, because every other method except getIconResId uses the stored
 * activity or callback.
 */
package com.misarel.gsp.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.googleplay.R;
import com.misarel.gsp.android.he.LoginPlatform;

public class LoginPlatformForFacebook implements LoginPlatform {

    private static final String TAG = LoginPlatformForFacebook.class.getName();

    private Activity activity;

    public void init(Activity activity, LoginPlatformCallback callback) {
        this.activity = activity;
        Sdk.getInstance().setCallback(callback);
    }

    public void login() {
        Log.i(TAG, "start login in LoginPlatformForFacebook");

        GspDcAgent.getInstance().dcUserTrack_101("login", "start_invoke_LoginPlatformForFacebook", null);

        Intent intent = new Intent(activity, FacebookActivity.class);
        activity.startActivity(intent);
    }

    public void logout() {
        Log.i(TAG, "Facebook SDK  logout !!!! !!!!");
        GspDcAgent.getInstance().dcUserTrack_101("logout", "start_invoke_LoginPlatformForFacebook", null);
        Sdk.getInstance().FBLogout();
        // Success is reported as soon as the SDK logout call returns.
        Sdk.getInstance().getCallback().onLogoutSuccess();
    }

    public int getIconResId() {
        return R.drawable.gsp_he_login_platform_facebook_icon;
    }

    public String getDisplayName() {
        return activity.getResources().getString(R.string.gsp_he_login_platform_facebook_display_name);
    }
}
