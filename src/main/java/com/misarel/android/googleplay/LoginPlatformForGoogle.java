/*
 * Wraps Google sign-in as a singleton. init builds the client for the activity, and login starts
 * the sign-in screen and parks the game's callback. handleSignInResult later takes that callback,
 * records the account and answers on the GL thread. logout signs out asynchronously the same way.
 * The account field is the shared state behind isLogin and getAccountInfo.
 */
package com.misarel.android.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.misarel.android.InvokeCallback;
import com.misarel.android.MainActivityHolder;
import com.misarel.android.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Google sign-in. MainActivity initialises it and hands it the result of the sign-in screen
 * (request code 10086); GoogleAuthorizeDelegate logs in and out through it. Results reach the
 * game's callback on the GL thread.
 */
public class LoginPlatformForGoogle {
    private static final String TAG = LoginPlatformForGoogle.class.getName();
    public static final int RC_SIGN_IN = 10086;
    private static final LoginPlatformForGoogle instance = new LoginPlatformForGoogle();

    private Activity activity;
    private GoogleSignInClient client;
    private GoogleSignInAccount account;
    private InvokeCallback loginCallback;

    public static LoginPlatformForGoogle getInstance() {
        return instance;
    }

    /**
     * Must run before login or logout, which use the activity and client set here. Asking for an
     * id token with the configured server client id is what lets getIdToken return a token later.
     */
    public void init(Activity activity) {
        this.activity = activity;
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.gsp_google_server_client_id)).build();
        client = GoogleSignIn.getClient(activity, options);
    }

    /** Opens the sign-in screen; its result comes back through handleSignInResult. */
    public void login(InvokeCallback callback) {
        Log.i(TAG, "start google sign-in");
        // Only the latest callback is kept; calling login again before the result replaces the
        // earlier one.
        loginCallback = callback;
        activity.startActivityForResult(client.getSignInIntent(), RC_SIGN_IN);
    }

    public void handleSignInResult(Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        // Takes and clears the callback so each sign-in result is answered at most once.
        final InvokeCallback callback = loginCallback;
        loginCallback = null;
        if (task.isSuccessful()) {
            // A failed sign-in keeps whatever account was already held.
            account = task.getResult();
        }
        // With no pending callback the account is still recorded; no one is told.
        if (callback == null) {
            return;
        }
        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // On failure the task's exception is an ApiException. The sign-in-cancelled status
                // maps to onCancel, and any other status is passed on as the error code.
                ApiException error = (ApiException) task.getException();
                if (error == null) {
                    callback.onSuccess(getAccountInfo());
                } else if (error.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    callback.onCancel();
                } else {
                    callback.onError(error.getStatusCode(), error.getMessage());
                }
            }
        });
    }

    public void logout(final InvokeCallback callback) {
        client.signOut().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(final Task<Void> task) {
                if (task.isSuccessful()) {
                    // The account is cleared only when sign-out succeeds, so a failed sign-out
                    // leaves isLogin true.
                    account = null;
                }
                MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        if (task.isSuccessful()) {
                            callback.onSuccess(null);
                        } else {
                            callback.onError(0, task.getException().getMessage());
                        }
                    }
                });
            }
        });
    }

    public boolean isLogin() {
        return account != null;
    }

    /** openId and accessToken (the id token) of the signed-in account; empty when there is none. */
    public Map<String, String> getAccountInfo() {
        // A new map on each call, so a caller's changes do not reach other callers.
        Map<String, String> info = new HashMap<String, String>();
        if (account != null) {
            info.put("openId", account.getId());
            info.put("accessToken", account.getIdToken());
        }
        return info;
    }
}
