/*
 * Abstract base that a platform-specific subclass extends to connect a game to login, account
 * switching, exit and payment. registerCallback must run first: it wraps the game's callback,
 * stores the Activity, instantiates each configured payment channel by class name and indexes it
 * by channel ID. It also starts a background checker that periodically runs every channel's
 * payment-check runnable while a game user is logged in. Public login, switchAccount and exit
 * calls are posted to the UI thread and forwarded to the subclass's abstract InUIThread methods.
 * Payment calls are routed to the channel matching the given ID.
 */
package com.misarel.gsp.android.bridge;

import android.app.Activity;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;

import com.misarel.gsp.android.AppTaskManager;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.config.GspResConfig;
import com.misarel.gsp.android.config.PaymentDynamicConfigManager;
import com.misarel.gsp.android.exception.GspConfigurationError;
import com.misarel.gsp.android.exception.GspErrorCode;
import com.misarel.gsp.android.notification.GSPMessageProvider;
import com.misarel.gsp.android.notification.gcm.GcmMessageProvider;
import com.misarel.gsp.android.payment.PaymentChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 网游架 Android 初始化、登录、支付等接口的对接类
 */
public abstract class GspBridge {

	private static String TAG = "GspBridge";

	private String paymentHost;

	/**
	 * Payment channels supported, keyed by channel ID.
	 */
	private Map<Integer, PaymentChannel> paymentChannels;

	/**
	 * Holds one runnable per created channel, in creation order. The supplement checker runs them
	 * in this order on its timer thread.
	 */
	private List<Runnable> paymentCheckTimerList;

	/**
	 * 支付服务器地址
	 */
	protected String getPaymentHost() {
		return paymentHost;
	}

	/** 当前游戏 Activity 对象 */
	protected Activity activity;

	/**
	 * GspBridge 的回调
	 * Keep a reference to the GspBridgeCallback that for callback during
	 * login/logout/payment etc.
	 */
	protected GspBridgeCallbackWrapper gspBridgeCallback;

	/***
	 * Register the callback.
	 */
	public void registerCallback(Activity activity, GspBridgeCallback callback) {
		this.gspBridgeCallback = new GspBridgeCallbackWrapper(callback);
		// The activity must be set before getSupportPaymentChannels runs, because that method
		// passes it to GspResConfig to look up each channel class name.
		this.activity = activity;

		// Initialize all payment channels.
		PaymentChannel[] supportChannels = this.getSupportPaymentChannels();
		this.paymentChannels = new HashMap<Integer, PaymentChannel>(supportChannels.length);
		this.paymentCheckTimerList = new ArrayList<Runnable>(supportChannels.length);
		// Each channel gets the wrapper rather than the raw callback, so its results reach the
		// game thread. If two channels report the same ID, the map keeps the later one but both
		// check runnables stay in the list.
		for (PaymentChannel channel : supportChannels) {
			channel.init(activity, this, this.gspBridgeCallback);
			this.paymentChannels.put(channel.getChannelId(), channel);

			Runnable timer = channel.getPaymentCheckTimer();
			this.paymentCheckTimerList.add(timer);
		}

		// Start a timer checking unhandled payments.
		this.startPaymentSupplementChecker();
	}

	public boolean isSameActivity(Activity activity) {
		return this.activity == activity;
	}

	/**
	 * GspBridge 初始化方法
	 */
	public abstract void init();

	/**
	 * 是否 Activity 当前的 Screen 方向是横向的
	 *
	 * @param activity
	 * @return
	 */
	public static boolean isActivityLandscape(Activity activity) {
		// Reads the current resource configuration, so the answer follows the orientation at call
		// time. Portrait or undefined orientation both yield false.
		return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public boolean isActivityLandscape() {
		return isActivityLandscape(this.activity);
	}

	/** 调起登录界面 */
	public void login() {
		// runOnUiThread runs the work at once when already on the UI thread and posts it
		// otherwise, so callers from the game thread do not block on the login UI.
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loginInUIThread();
			}
		});
	}

	/**
	 * Physical call in UI thread of login interface.
	 */
	protected abstract void loginInUIThread();

	/** 切换账号 */
	public void switchAccount() {
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switchAccountInUIThread();
			}
		});
	}

	/**
	 * Physical call in UI thread of account switching.
	 */
	protected abstract void switchAccountInUIThread();

	/** 退出游戏 */
	public void exit() {
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				exitInUIThread();
			}
		});
	}

	/**
	 * 退出游戏，在 UI 线程中执行
	 */
	protected abstract void exitInUIThread();

	/**
	 * 调用支付充值界面，仅适用于只有一个支付渠道的情况；
	 * 多个支付渠道请调用 {@link #callPay(int, String, String)}
	 */
	public void callPay(String productId, String extendString) {
		Log.i(TAG, "----start GspBridge callPay");
		// With several channels the caller must choose one explicitly. With none, the loop below
		// does nothing and no callback is fired.
		if (this.paymentChannels.size() > 1) {
			throw new GspConfigurationError("Payment channel more than one, please use callPay(channelId,productId,extendString)");
		}
		// The loop only serves to fetch the single entry and returns after the first one.
		for (Map.Entry<Integer, PaymentChannel> entry : this.paymentChannels.entrySet()) {
			callPay(entry.getKey(), productId, extendString);
			return;
		}
	}

	public void callPay(int channelId, String productId, String extendString) {
		PaymentChannel channel = paymentChannels.get(channelId);

		// Get the payment channel to make call payment.
		if (channel == null) {
			// A missing channel is reported through the wrapper, so the game thread still sees a
			// failure callback, with a null order ID.
			this.gspBridgeCallback.onPayFailure(GspErrorCode.TRANSACTION_GAME_CONFIGURATION_ERROR, null,
					"Payment channel not found:" + channelId);
			return;
		}

		channel.makePayment(productId, extendString);
	}

	public int dealPayment(int channelId, String orderId, String orderData, boolean isSandbox) {
		PaymentChannel channel = paymentChannels.get(channelId);

		// Get the payment channel.
		if (channel == null) {
			// Returns the numeric value of the configuration error code, so callers can tell a
			// missing channel apart from the channel's own result.
			return GspErrorCode.TRANSACTION_GAME_CONFIGURATION_ERROR.getValue();
		}

		return channel.dealPayment(orderId, orderData, isSandbox);
	}

	/**
	 * 查询支付渠道的订单信息
	 *
	 * @param channelId 要查询的支付渠道
	 * @param para      其他需要传递的参数
	 * @return 订单列表，渠道不存在时返回空字符串
	 */
	public String getPurchases(int channelId, String para) {
		PaymentChannel channel = paymentChannels.get(channelId);

		// Get the payment channel.
		if (channel == null) {
			return "";
		}

		return channel.getPurchases(para);
	}


	/**
	 * Android 平台直接忽略这个接口
	 */
	public void setExtraFunction() {

	}

	/** 创建手机推送的 Provider */
	public GSPMessageProvider createMessageProvider() {
		Log.i("GspBridge", "GspBridge.createMessageProvider()");
		return new GcmMessageProvider();
	}

	/**
	 * Return the payment channels according to the payment configuration.
	 */
	private PaymentChannel[] getSupportPaymentChannels() {
		List<PaymentChannel> channelList;
		// Channel IDs come from the dynamic payment configuration. Each ID is mapped to a class
		// name and instantiated reflectively with its no-argument constructor.
		int[] channels = PaymentDynamicConfigManager.getInstance().getChannels();
		channelList = new ArrayList<PaymentChannel>(channels.length);
		for (int i = 0; i < channels.length; i++) {
			int channelId = channels[i];
			String channelClassName = GspResConfig.getPaymentChannelClassName(this.activity, channelId);

			try {
				PaymentChannel channel = (PaymentChannel) Class.forName(channelClassName).newInstance();
				channelList.add(channel);
				Log.d(TAG, "Successfully add channel:" + channelId + ", class:" + channelClassName);
			} catch (Exception ex) {
				Log.e(TAG, "Unable to create instance of channel:" + channelId + ", className:" + channelClassName);
			}
		}

		return channelList.toArray(new PaymentChannel[channelList.size()]);
	}

	/**
	 * Get all the supported channel IDs.
	 *
	 * @return
	 */
	public int[] getSupportPaymentChannelIds() {
		// The order follows HashMap iteration, not the configuration order.
		int[] ret = new int[this.paymentChannels.size()];
		int i = 0;
		for (int channelId : this.paymentChannels.keySet()) {
			ret[i++] = channelId;
		}
		return ret;
	}

	public int getVerifyProtocolVersion() {
		return 1;
	}


	/**
	 * Return produce information json
	 */
	public String productsInfos() {
		// Same single-channel rule as callPay(String, String), except that this returns null when
		// no channel is registered.
		if (this.paymentChannels.size() > 1) {
			throw new GspConfigurationError("Payment channel more than one, please use getPaymentChannel(channelId)");
		}
		for (int channelId : this.paymentChannels.keySet()) {
			PaymentChannel paymentChannel = this.paymentChannels.get(channelId);
			return paymentChannel.getProductInfoApi();
		}
		return null;
	}

	/**
	 * Return products information json
	 */
	public String productsInfos(int channelId) {
		PaymentChannel paymentChannel = this.paymentChannels.get(channelId);
		if (paymentChannel != null) {
			return paymentChannels.get(channelId).getProductInfoApi();
		}
		return null;
	}

	/**
	 * Start a timer checking unhandled payments.
	 */
	private void startPaymentSupplementChecker() {
		// The factory returns a fresh TimerTask on each call, because a java.util.TimerTask can be
		// scheduled only once and any rescheduling needs a new instance.
		AppTaskManager.TaskFactory taskFactory = new AppTaskManager.TaskFactory() {
			@Override
			public TimerTask createTask() {
				return new TimerTask() {
					@Override
					public void run() {
						// Check whether there is logined user.
						if (TextUtils.isEmpty(GspMetaHive.getInstance().getGameUserId())) {
							// No login user, check aborted.
							return;
						}

						// The runnables run one after another on the timer thread, so a slow one
						// delays the rest of that round.
						for (Runnable timer : GspBridge.this.paymentCheckTimerList) {
							timer.run();
						}
					}
				};
			}
		};
		// The timer thread is a daemon, so it does not keep the process alive.
		Timer timer = new Timer("PaymentSupplementChecker", true);
		// The 15000 ms interval is passed for both timing arguments.
		AppTaskManager tm = new AppTaskManager(timer, taskFactory, SUPPLIEMENT_CHECK_INTERVAL, SUPPLIEMENT_CHECK_INTERVAL, false);
		tm.addApplicationEventListener();
		tm.schdule();
	}

	private static int SUPPLIEMENT_CHECK_INTERVAL = 15000;

	public interface LoginCallback {
		/** 登录成功 */
		void onLoginSuccess(String userID, String platformToken, String userName);

		/** 登录失败 */
		void onLoginFailure();

		/** 登录中断，包括用户取消登录等 */
		void onLoginAbort();
	}

	public interface LogoutCallback {
		/** 退出成功 */
		void onLogoutSuccess();

		/** 退出失败 */
		void onLogoutFailure();

		/** 刷新用户登录凭证 */
		void onRefreshToken(String newUserId, String newToken, String newUserName);
	}

	public interface ExitCallback {
		/** 调用 SDK 退出接口 */
		void onSDKExit(boolean result);

		/** 没有 SDK 退出接口 */
		void onNoSDKExit();
	}
}
