/*
 * Reports game milestones and purchases to the Adjust SDK through a lazily created singleton, and
 * answers each call through an optional InvokeCallback. The milestone methods build a key-value
 * map from the user id and event details, then report success. Only onPurchased sends an event,
 * tracking revenue with Adjust.trackEvent. Every method catches its own exceptions and turns them
 * into onError with code 0 plus a log entry, so nothing propagates to the caller.
 */
package com.misarel.gsp.android.appsflyer;

import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.misarel.android.InvokeCallback;

import java.util.HashMap;
import java.util.Map;

public class AppsflyerAppEventsDelegate {

	private static final String TAG = "AdjustDelegate";

	private static AppsflyerAppEventsDelegate instance;

	/**
	 * Creates the instance on first use. The second null check under the class lock makes two
	 * threads racing on the first call end up sharing one object.
	 */
	public static AppsflyerAppEventsDelegate getInstance() {
		if (null == instance) {
			synchronized (AppsflyerAppEventsDelegate.class) {
				if (null == instance) {
					instance = new AppsflyerAppEventsDelegate();
				}
			}
		}
		return instance;
	}

	/**
	 * A null callback is allowed and only skips notification. If callback.onSuccess itself throws,
	 * control reaches the catch block and the same callback then also receives onError.
	 */
	public void onCompleteRegistration(long uid, InvokeCallback callback) {
		try {
			Map<String, String> eventValue = new HashMap<String, String>();
			eventValue.put("af_uid", String.valueOf(uid));
			eventValue.put("method", "guest");
			if (null != callback) {
				callback.onSuccess(null);
			}
			Log.d(TAG, "onCompleteRegistration");
		} catch (Exception ex) {
			if (null != callback) {
				callback.onError(0, "ADJUST onCompleteRegistration failed! " + ex.getMessage());
			}
			Log.e(TAG, "onCompleteRegistration failed! " + ex.getMessage(), ex);
		}
	}

	public void onConnectFacebook(long uid, String openId, InvokeCallback callback) {
		try {
			Map<String, String> eventValue = new HashMap<String, String>();
			eventValue.put("af_uid", String.valueOf(uid));
			eventValue.put("af_openId", openId);

			if (null != callback) {
				callback.onSuccess(null);
			}
			Log.d(TAG, "onConnectFacebook");
		} catch (Exception ex) {
			if (null != callback) {
				callback.onError(0, "ADJUST onConnectFacebook failed! " + ex.getMessage());
			}
			Log.e(TAG, "onConnectFacebook failed! " + ex.getMessage(), ex);
		}
	}

	/**
	 * Unlike the other milestone methods, this map holds Object values. The level is stored as a
	 * boxed Integer, while the uid is stored as its decimal string, e.g. uid 42 becomes "42".
	 */
	public void onAchievedLevel(long uid, int level, InvokeCallback callback) {
		try {
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put("af_uid", String.valueOf(uid));
			eventValue.put("level", level);
			if (null != callback) {
				callback.onSuccess(null);
			}
			Log.d(TAG, "onAchievedLevel");
		} catch (Exception ex) {
			if (null != callback) {
				callback.onError(0, "ADJUST onAchievedLevel failed! " + ex.getMessage());
			}
			Log.e(TAG, "onAchievedLevel failed! " + ex.getMessage(), ex);
		}
	}

	public void onCompletedTutorial(long uid, InvokeCallback callback) {
		try {
			Map<String, String> eventValue = new HashMap<String, String>();
			eventValue.put("af_uid", String.valueOf(uid));
			if (null != callback) {
				callback.onSuccess(null);
			}
			Log.d(TAG, "onCompletedTutorial");
		} catch (Exception ex) {
			if (null != callback) {
				callback.onError(0, "ADJUST onCompletedTutorial failed! " + ex.getMessage());
			}
			Log.e(TAG, "onCompletedTutorial failed! " + ex.getMessage(), ex);
		}
	}

	public void onPurchased(final String productId, final String orderId, final String receiptData, final String amount,
	                        final String currency, final InvokeCallback callback) {

		try {
			AdjustEvent adjustEvent = new  AdjustEvent("pv3w1m");
			adjustEvent.setOrderId(orderId);

			// The amount is a decimal string parsed here, e.g. "4.99" becomes 4.99 paired with the
			// currency. A null or non-numeric amount throws before trackEvent, so no event is sent
			// and the callback gets onError instead.
			adjustEvent.setRevenue(Double.parseDouble(amount), currency);

			Adjust.trackEvent(adjustEvent);

			if (null != callback) { callback.onSuccess(null); }

			Log.i(TAG, "onPurchased");
		} catch (Exception e) {
			// Here the error is logged before the callback is told, the reverse order of the
			// milestone methods.
			Log.e(TAG, "onPurchased failed! " + e.getMessage(), e);
			if (null != callback) {
				callback.onError(0, "ADJUST onPurchased failed! " + e.getMessage());
			}
		}
	}
}
