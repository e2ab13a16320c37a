/*
 * A process-wide singleton, created eagerly, that holds the login callback, the pending request
 * callback and a CallbackManager made when the class loads. The FB-prefixed methods are thin
 * wrappers over FacebookSdk and LoginManager, so callers reach the login SDK through one object.
 */
package com.misarel.gsp.android.facebook;

import android.app.Activity;
import android.content.Context;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.misarel.android.InvokeCallback;
import com.misarel.gsp.android.he.LoginPlatform;

import java.util.List;

public class Sdk {
    private static final String TAG = Sdk.class.getName();
    protected static Sdk instance = new Sdk();
    private InvokeCallback shareCallback;
    public InvokeCallback getRequestCallback() {
        return requestCallback;
    }
    private InvokeCallback requestCallback;

    /**
     * Only one request callback is kept. Setting it again replaces any earlier one, even if that
     * request has not yet finished.
     */
    public void setRequestCallback(InvokeCallback requestCallback) {
        this.requestCallback = requestCallback;
    }
    public LoginPlatform.LoginPlatformCallback getCallback() {
        return callback;
    }

    public void setCallback(LoginPlatform.LoginPlatformCallback callback) {
        this.callback = callback;
    }

    private LoginPlatform.LoginPlatformCallback callback;
    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    /**
     * Separate from the static manager that FacebookShareDelegate creates for its share dialog.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();

    protected Sdk() {
    }

    public static Sdk getInstance() {

        return instance;
    }

    /**
     * Initialises the Facebook SDK with the given context through its sdkInitialize entry point.
     */
    public void FBInitialized(Context context){
        FacebookSdk.sdkInitialize(context);
    }
    public void FBregisterCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> facebookCallback){
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
    }
    public void FBlogInWithReadPermissions(Activity activity, List<String> permissions){
        LoginManager.getInstance().logInWithReadPermissions(activity,permissions);
    }

    public void FBLogout(){
        LoginManager.getInstance().logOut();
    }
    public AccessToken getCurrentAccessToken(){
        return AccessToken.getCurrentAccessToken();
    }

}
