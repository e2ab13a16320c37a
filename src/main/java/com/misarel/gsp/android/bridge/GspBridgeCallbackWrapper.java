/*
 * Adapts the game's GspBridgeCallback to the login, logout, exit and payment callback interfaces
 * that GspBridge and its payment channels call. Each method captures its arguments in final
 * variables and hands a Runnable to the wrapped callback's postToGameThread. The matching method
 * on the wrapped callback then runs on the game thread, not on the SDK or UI thread that raised
 * the event. getData follows the same path for a request that needs an answer, delivering the
 * result through DataCollectCallback.
 */
package com.misarel.gsp.android.bridge;

import android.util.Log;

import com.misarel.gsp.android.exception.GspErrorCode;
import com.misarel.gsp.android.payment.PaymentChannel;

/***
 * The wrapper which will call the callback on game thread.
 */
public class GspBridgeCallbackWrapper implements GspBridge.LoginCallback, GspBridge.LogoutCallback, PaymentChannel.PaymentCallback, GspBridge.ExitCallback {

	private static final String TAG = "GspBridgeCbWrapper";

	/**
	 * Set once in the constructor and dereferenced by every method, so a null callback fails at
	 * the first event.
	 */
	private GspBridgeCallback org;

	public GspBridgeCallbackWrapper(GspBridgeCallback org) {
		this.org = org;
	}

	@Override
	public void onSDKExit(final boolean result) {
		this.org.postToGameThread(new Runnable() {
			@Override
			public void run() {
				org.onSDKExit(result);
			}
		});
	}

	@Override
	public void onNoSDKExit() {
		this.org.postToGameThread(new Runnable() {
			@Override
			public void run() {
				org.onNoSDKExit();
			}
		});
	}

	@Override
	public void onLoginSuccess(final String userID, final String platformToken, final String userName) {
		// This log runs on the caller's thread and the one inside run on the game thread. A
		// missing second entry shows that the posted work never ran.
		Log.i(TAG, "---- GspBridgeCallbackWrapper onLoginSuccess");
		this.org.postToGameThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "---- before org.onLoginSuccess(userID, platformToken, userName)");
				org.onLoginSuccess(userID, platformToken, userName);
			}
		});
	}

	@Override
	public void onLoginFailure() {
		this.org.postToGameThread(new Runnable() {
			@Override
			public void run() {
				org.onLoginFailure();
			}
		});
	}

	@Override
	public void onLoginAbort() {
		this.org.postToGameThread(new Runnable() {
			@Override
			public void run() {
				org.onLoginAbort();
			}
		});
	}

	@Override
	public void onLogoutSuccess() {
		this.org.postToGameThread(new Runnable() {
			@Override
			public void run() {
				org.onLogoutSuccess();
			}
		});
	}

	@Override
	public void onLogoutFailure() {
		this.org.postToGameThread(new Runnable() {
			@Override
			public void run() {
				org.onLogoutFailure();
			}
		});
	}

	@Override
	public void onRefreshToken(final String newUserID, final String newToken, final String newUserName) {
		this.org.postToGameThread(new Runnable() {
			@Override
			public void run() {
				org.onRefreshToken(newUserID, newToken, newUserName);
			}
		});
	}

	@Override
	public void onPaySuccess(final String orderId, final String data) {
		this.org.postToGameThread(new Runnable() {
			@Override
			public void run() {
				org.onPaySuccess(orderId, data);
			}
		});
	}

	/**
	 * The orderId may be null, as when GspBridge reports a missing payment channel.
	 */
	@Override
	public void onPayFailure(final GspErrorCode resultCode, final String orderId, final String data) {
		this.org.postToGameThread(new Runnable() {
			@Override
			public void run() {
				org.onPayFailure(resultCode, orderId, data);
			}
		});
	}

	@Override
	public void onPayAbort(final String orderId) {
		this.org.postToGameThread(new Runnable() {
			@Override
			public void run() {
				org.onPayAbort(orderId);
			}
		});
	}

	@Override
	public void onPayPending(final String orderId) {
		this.org.postToGameThread(new Runnable() {
			@Override
			public void run() {
				org.onPayPending(orderId);
			}
		});
	}

	/**
	 * Both org.getData and callback.onDataCollect run inside the posted Runnable, so the collector
	 * is answered on the game thread rather than on the caller's thread.
	 */
	public void getData(final int[] key, final DataCollectCallback callback) {
		this.org.postToGameThread(new Runnable() {
			@Override
			public void run() {
				String[] data = org.getData(key);
				callback.onDataCollect(data);
			}
		});
	}

	public interface DataCollectCallback {

		void onDataCollect(String[] jsonData);
	}
}
