/*
 * Singleton that receives login, logout and payment events from the GSP bridge and forwards them
 * to the InvokeCallback that game code registered for each kind. Each kind has one callback slot;
 * a setter replaces the previous one, and an event with no callback set is dropped. Payment abort,
 * failure and success also close the Google Play payment activity through Sdk, whether or not a
 * callback exists. A successful login caches the raw openId and token in accountInfo for later
 * reads through getAccountInfo.
 */
package com.misarel.gsp.android;

import android.text.TextUtils;
import android.util.Log;

import com.misarel.android.InvokeCallback;
import com.misarel.android.MainActivityHolder;
import com.misarel.gsp.android.bridge.GspBridgeCallback;
import com.misarel.gsp.android.exception.GspErrorCode;
import com.misarel.gsp.android.googleplay.Sdk;
import com.misarel.gsp.android.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class CloverGspBridgeCallback implements GspBridgeCallback {
    private final static String TAG = CloverGspBridgeCallback.class.getCanonicalName();

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static CloverGspBridgeCallback instance;

    private InvokeCallback loginCallback = null;

    private InvokeCallback logoutCallback = null;

    private InvokeCallback paymentCallback = null;

    /**
     * Null until the first onLoginSuccess that arrives while a login callback is set; it keeps the
     * values as received, without the prefix stripping applied to the callback message.
     */
    Map<String, String> accountInfo = null;

    private CloverGspBridgeCallback() {

    }

    public static CloverGspBridgeCallback getInstance() {
        if (instance == null) {
            instance = new CloverGspBridgeCallback();
        }
        return instance;
    }

    public void setLoginCallback(InvokeCallback callback) {
        loginCallback = callback;
    }

    public void setLogoutCallback(InvokeCallback callback) {
        logoutCallback = callback;
    }

    public void setPaymentCallback(InvokeCallback callback) {
        paymentCallback = callback;
    }

    @Override
    public void onPayAbort(String orderId) {
        if (paymentCallback != null) {
            paymentCallback.onCancel();
        }
        Sdk.getInstance().finishGooglePlayPaymentActivity();
    }

    @Override
    public void onPayFailure(GspErrorCode errorCode, String orderId, String message) {
        if (paymentCallback != null) {
            // The message joins order id and detail, for example order "A1" with message
            // "declined" gives "orderId:A1, declined".
            paymentCallback.onError(errorCode.getValue(), "orderId:" + orderId + ", " + message);
        }
        Sdk.getInstance().finishGooglePlayPaymentActivity();
    }

    @Override
    public void onPayPending(String orderId) {
    }

    @Override
    public void onPaySuccess(String orderId, String orderInfoBlob) {
        try {
            if (paymentCallback != null){
                // The order blob is reported when it has content; a null or empty blob falls back
                // to the bare order id.
                if(orderInfoBlob != null && !TextUtils.isEmpty(orderInfoBlob)){
                    paymentCallback.onSuccess(orderInfoBlob);
                }else{
                    paymentCallback.onSuccess(orderId);
                }
            }

            Sdk.getInstance().finishGooglePlayPaymentActivity();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public String[] getData(int[] keys) {
        return new String[0];
    }

    @Override
    public void onSDKExit(boolean noNeedWarning) {
    }

    @Override
    public void onNoSDKExit() {
    }

    @Override
    public void postToGameThread(Runnable runner) {
        // Hands the runnable to the activity's runOnGLThread so game-side code runs on that thread
        // rather than the caller's.
        MainActivityHolder.ACTIVITY.runOnGLThread(runner);
    }

    public Map<String, String> getAccountInfo() {
        return accountInfo;
    }

    @Override
    public void onLoginSuccess(String openId, String token, String userInfo) {
        Log.i(TAG, "----FacebookAuthorizeDelegate onLoginSuccess " + openId + " " + userInfo);
        // accountInfo is refreshed only inside this branch, so a login that arrives with no
        // callback set leaves the previous account data in place.
        if (loginCallback != null) {

            accountInfo = new HashMap<String, String>();
            accountInfo.put("openId", openId);
            accountInfo.put("accessToken", token);
            Map<String, String> msg = new HashMap<String, String>();
            if(!StringUtils.isNullOrEmpty(openId)){
                // A prefixed id keeps only the part after the first colon: "fb:12345" becomes
                // "12345". A null or empty id is left out of msg.
                if(openId.contains(":")){
                    msg.put("openId", openId.split(":")[1]);
                }else{
                    msg.put("openId", openId);
                }
            }
            if(!StringUtils.isNullOrEmpty(token)){
                // The token follows the same rule, so "g:abc" is sent as "abc".
                if(token.contains(":")){
                    msg.put("accessToken", token.split(":")[1]);
                }else{
                    msg.put("accessToken", token);
                }
            }
            loginCallback.onSuccess(msg);
        }
    }

    @Override
    public void onLoginFailure() {
        Log.i(TAG, "onLoginFailure");
        if (loginCallback != null) {
            // Failures are reported with code 0 and an empty message, so the callback cannot tell
            // causes apart.
            loginCallback.onError(0, "");
        }
    }

    @Override
    public void onLoginAbort() {
        Log.i(TAG, "onLoginAbort");
        if (loginCallback != null) {
            loginCallback.onCancel();
        }
    }

    @Override
    public void onRefreshToken(String openId, String accessToken, String extra) {

    }

    @Override
    public void onLogoutSuccess() {
        if (logoutCallback != null) {
            // Logout success carries no payload.
            logoutCallback.onSuccess(null);
        }
    }

    @Override
    public void onLogoutFailure() {
        if (logoutCallback != null) {
            logoutCallback.onError(0, "");
        }
    }
}
