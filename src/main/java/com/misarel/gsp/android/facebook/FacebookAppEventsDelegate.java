/*
 * Wraps the Facebook AppEventsLogger to record game milestones and purchases, each tagged with a
 * player id under "fb_uid". A lazily built singleton creates one shared logger from
 * MainActivityHolder.ACTIVITY on the first getInstance call, so that field must be set before
 * then. Each event method builds a Bundle and logs the event, then reports to the optional
 * InvokeCallback. It calls onSuccess(null) when logging succeeds and onError(0, message) on any
 * exception.
 */
package com.misarel.gsp.android.facebook;

import android.os.Bundle;
import android.util.Log;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.misarel.android.InvokeCallback;
import com.misarel.android.MainActivityHolder;

import java.math.BigDecimal;
import java.util.Currency;

public class FacebookAppEventsDelegate {
	
	private static final String TAG = FacebookAppEventsDelegate.class.getName();
	
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance.
	 */
	private static volatile FacebookAppEventsDelegate instance;
	
	/**
	 * Written only inside the lock and before instance is assigned, so any thread that sees a
	 * non-null instance also sees the logger.
	 */
	private static AppEventsLogger logger;
	
	/**
     * 获取单例
     */
	public static FacebookAppEventsDelegate getInstance() {
        // The unlocked check keeps later calls lock-free; the second check inside the lock stops
        // two first callers from both building a logger.
        if (instance == null) {
            synchronized (FacebookAppEventsDelegate.class) {
                if (instance == null) {
                    logger = AppEventsLogger.newLogger(MainActivityHolder.ACTIVITY);
                    instance = new FacebookAppEventsDelegate();
                    Log.i(TAG, "Init Facebook AppEventsLogger successed!");
                }
            }
        }
        return instance;
    }
	
	//完成注册
	public void onCompleteRegistration(long roleId, InvokeCallback callback) { 
		// The registration method is always reported as "guest"; an exception thrown from
		// callback.onSuccess is also caught and turns into an onError call.
		try {
    		Bundle bundle = new Bundle();
    		bundle.putString("fb_uid", String.valueOf(roleId));
    	    bundle.putString("fb_registration_method", "guest");
			logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, bundle);
			Log.i(TAG, "Facebook onCompleteRegistration successed!");
    		
    		if (callback != null) {
                callback.onSuccess(null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Facebook onCompleteRegistration failed! " + e.getMessage(), e);
            if (callback != null) {
                callback.onError(0, "Facebook onCompleteRegistration failed! " + e.getMessage());
            }
        }
	}
	
	//连接Facebook
	public void onConnectFacebook(long roleId, String openId, InvokeCallback callback) { 
		// Uses a custom event name rather than a predefined constant; openId is passed into the
		// bundle as given.
		try {
    		Bundle bundle = new Bundle();
    		bundle.putString("fb_uid", String.valueOf(roleId));
    	    bundle.putString("fb_openId", openId);
			logger.logEvent("fb_connect_facebook", bundle);
			Log.i(TAG, "Facebook onConnectFacebook successed!");
    		
    		if (callback != null) {
                callback.onSuccess(null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Facebook onConnectFacebook failed! " + e.getMessage(), e);
            if (callback != null) {
                callback.onError(0, "Facebook onConnectFacebook failed! " + e.getMessage());
            }
        }
	}
	
	//首次达成某一级别
	public void onAchievedLevel(long roleId, int level, InvokeCallback callback) { 
		try {
    		Bundle bundle = new Bundle();
    		bundle.putString("fb_uid", String.valueOf(roleId));
    	    // The level is sent as a string, so 12 becomes "12".
    	    bundle.putString("fb_level", String.valueOf(level));
			logger.logEvent(AppEventsConstants.EVENT_NAME_ACHIEVED_LEVEL, bundle);
			Log.i(TAG, "Facebook onAchievedLevel successed!");
    		
    		if (callback != null) {
                callback.onSuccess(null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Facebook onAchievedLevel failed! " + e.getMessage(), e);
            if (callback != null) {
                callback.onError(0, "Facebook onAchievedLevel failed! " + e.getMessage());
            }
        }
	}
	
	//完成新手指引
	public void onCompletedTutorial(long roleId, InvokeCallback callback) { 
		try {
    		Bundle bundle = new Bundle();
    		bundle.putString("fb_uid", String.valueOf(roleId));
			// Custom event name, with the role id as its only parameter.
			logger.logEvent("fb_mobile_tutorial_completion", bundle);
			Log.i(TAG, "Facebook onCompletedTutorial successed!");
    		
    		if (callback != null) {
                callback.onSuccess(null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Facebook onCompletedTutorial failed! " + e.getMessage(), e);
            if (callback != null) {
                callback.onError(0, "Facebook onCompletedTutorial failed! " + e.getMessage());
            }
        }
	}
	
	/**
	 * Unlike the other methods, the user id here is openId; String.valueOf turns a null openId
	 * into "null".
	 */
	public void onPurchased(String openId, String orderId, String productId, String amount, String currencyCode, InvokeCallback callback) { 
		try {
    		Bundle bundle = new Bundle();
    		bundle.putString("fb_uid", String.valueOf(openId));
    	    bundle.putString("fb_orderId", orderId);
    	    bundle.putString("fb_description", productId);
    		// amount must parse as a decimal such as "4.99", and currencyCode must be an ISO 4217
    		// code such as "USD". Otherwise BigDecimal or Currency throws, and the callback gets
    		// onError.
    		logger.logPurchase(new BigDecimal(amount), Currency.getInstance(currencyCode), bundle);
    		Log.i(TAG, "Facebook onPurchased successed!");

    		if (callback != null) {
                callback.onSuccess(null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Facebook onPurchased failed! " + e.getMessage(), e);
            if (callback != null) {
                callback.onError(0, "Facebook onPurchased failed! " + e.getMessage());
            }
        }
	}
	
}
