/*
 * Runs a Facebook login and reports the outcome through the callback held by Sdk, logging each
 * step as a user-tracking event. onCreate needs that callback to be set beforehand. It registers a
 * Facebook callback, then either reuses a stored access token and finishes at once, or starts a
 * read-permission login. That login's result comes back through onActivityResult to the registered
 * callback.
 */
package com.misarel.gsp.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.misarel.gsp.android.dc.GspDcAgent;

import java.util.Arrays;
import java.util.List;

public class FacebookActivity extends Activity {
    private static final String TAG = FacebookActivity.class.getName();
    /**
     * Read permissions requested only when no stored token exists.
     */
    private List<String> permissions = Arrays.asList(
            "public_profile", "email", "user_friends", "user_birthday",
            "user_about_me", "user_website", "user_relationships",
            "user_posts", "user_likes"
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "-----Init facebook sdk in FacebookActivity"); 
        GspDcAgent.getInstance().dcUserTrack_101("login", "start_invoke_FacebookActivity", null);

        // With no receiver to report to, the activity closes before calling into the Facebook SDK.
        if (Sdk.getInstance().getCallback() == null) {
            Log.e(TAG, "Facebook LoginPlatformCallback is null !!!");
            finish();
            return;
        }

        Sdk.getInstance().FBInitialized(getApplicationContext());
        Log.i(TAG, "-----before FBregisterCallback in FacebookActivity"); 
        // Registered before login starts, so the result delivered later through onActivityResult
        // has a handler.
        Sdk.getInstance().FBregisterCallback(Sdk.getInstance().getCallbackManager(), new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                GspDcAgent.getInstance().dcUserTrack_101("login", "start_invoke_sdk_login_get_token_from_remote_onSuccess", null);
                Log.i(TAG, "facebook onSuccess");
                String ServerToken = loginResult.getAccessToken().getToken();
                String userid = loginResult.getAccessToken().getUserId();
                Log.i(TAG, "facebook token received");
                Log.i(TAG, "facebook userid=" + loginResult.getAccessToken().getUserId());
                // The third argument is always an empty string, here and in the stored-token
                // branch.
                Sdk.getInstance().getCallback().onLoginSuccess(userid, ServerToken, "");

            }

            @Override
            public void onCancel() {
                GspDcAgent.getInstance().dcUserTrack_101("login", "start_invoke_sdk_login_get_token_from_remote_onCancel", null);
                Log.i(TAG, "facebook token=cancel");
                Sdk.getInstance().getCallback().onLoginAbort();
            }

            @Override
            public void onError(FacebookException exception) {
                GspDcAgent.getInstance().dcUserTrack_101("login", "start_invoke_sdk_login_get_token_from_remote_onError", null);
                Log.i(TAG, "facebook token=error");
                Sdk.getInstance().getCallback().onLoginFailure();
            }
        });

        // A non-null stored token skips the login dialog entirely.
        AccessToken accessToken = Sdk.getInstance().getCurrentAccessToken();
        if (accessToken == null) {
            GspDcAgent.getInstance().dcUserTrack_101("login", "start_invoke_sdk_login_get_token_from_remote", null);
            Log.i(TAG, "-----accessToken is null");
            Sdk.getInstance().FBlogInWithReadPermissions(FacebookActivity.this, permissions);
        } else {
            GspDcAgent.getInstance().dcUserTrack_101("login", "start_invoke_sdk_login_get_token_from_local", null);
            String ServerToken = accessToken.getToken();
            String userid = accessToken.getUserId();
            Log.i(TAG, "-----token found locally");
            Log.i(TAG, "-----userid = " + userid);
            Sdk.getInstance().getCallback().onLoginSuccess(userid, ServerToken, "");
            // This branch reports and closes without waiting for onActivityResult.
            finish();
        }

        Log.i(TAG, "-----end FacebookActivity onCreate");

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // In the Facebook SDK, login results reach registered callbacks through the callback
        // manager's onActivityResult; the activity then finishes whatever the request code.
        Sdk.getInstance().getCallbackManager().onActivityResult(requestCode, resultCode, data);
        finish();
    }

}
