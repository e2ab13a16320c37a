/*
 * Builds payment server URLs and sends payment, tracking and log requests through HttpUtils. App
 * id, game user id and platform are filled in from GspMetaHive and GspDcAgent at call time. One
 * shared instance is exposed through getInstance. Init, pay and cancel share one path layout that
 * differs only by action name, while the check request batches order ids into one query.
 */
package com.misarel.gsp.android.payment;

import android.util.Log;

import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.utils.HttpUtils;
import com.misarel.gsp.android.utils.StringUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.json.JSONObject;

public class GspPaymentSdk {
	protected GspPaymentSdk() {}

	public static GspPaymentSdk getInstance() {
		return instance;
	}

	/**
	 * Eager singleton. The field is protected, so same-package code or a subclass can replace the
	 * shared instance.
	 */
	protected static GspPaymentSdk instance = new GspPaymentSdk();

	private static final String TAG = "GspPaymentSdk";
	private static final String PAYMENT_CHECK_URL = "service/order/check";

	public void sendDcTrack(String dcUrlPrefix, String argString) throws IOException {
		GspMetaHive metaHive = GspMetaHive.getInstance();
		String appId = metaHive.getGspAppId();
		Date now = new Date();
		long timeStamp = now.getTime();
		// Example: prefix "P/", time 1700 and app "9" give "P/dc/t.png?s=1700&app=9&" followed by
		// argString. The millisecond timestamp makes each URL differ per call.
		String url = dcUrlPrefix + "dc/t.png?s=" + timeStamp + "&app=" + appId + "&" + argString;
		try {
			HttpUtils.bytesFromUrl(url);
		}
		catch (IOException e) {
			// A 404, detected by "404" in the message, is swallowed as success. An exception with
			// no message or any other message is rethrown.
			if (e.getMessage() == null || !e.getMessage().contains("404")) {
				throw e;
			}
		}
	}
	/**
	 * Packs the message into JSON with fixed app_name "mobile_payment" and priority "4". The whole
	 * JSON is URL-encoded into the data query parameter of a GET.
	 */
	public void sendLogcenterTrack(String lcUrl, String message, String category) throws Exception {
		JSONObject obj = new JSONObject();
		obj.put("app_name", "mobile_payment");
		obj.put("user_id", GspMetaHive.getInstance().getGameUserId());
		obj.put("priority", "4");
		obj.put("platform", GspDcAgent.getInstance().getPlatform());
		obj.put("message", message);
		obj.put("category", category);
		obj.put("app_id",GspMetaHive.getInstance().getGspAppId());
		String url = lcUrl + "?type=web&data=" +StringUtils.urlEnocdeUtf8(obj.toString());
		Log.i(TAG,"url="+url);
		HttpUtils.bytesFromUrl(url);
	}
	/**
	 * Layout is prefix + "userpayment/v2/<platform>/<channel>/1/<action>/<appId>/<userId>"; for
	 * example, channel 3 and action "pay" give ".../3/1/pay/...". The version segment is always
	 * "1".
	 */
	private String getGspPaymentUrl(String gspUrlPrefix, int paymentChannelId, String action) {
		String platform = GspDcAgent.getInstance().getPlatform();
		String version = "1";
		String appId = GspMetaHive.getInstance().getGspAppId();
		String gspUserId = GspMetaHive.getInstance().getGameUserId();
		return gspUrlPrefix +
				"userpayment/v2/" + platform + "/" + paymentChannelId + "/" + version + "/" + action + "/" + appId + "/" + gspUserId;
	}

	public String getGspPaymentCancelUrl(String gspUrlPrefix, int paymentChannelId) {
		return getGspPaymentUrl(gspUrlPrefix, paymentChannelId, "cancel");
	}

	public String getGspPaymentInitUrl(String gspUrlPrefix, int paymentChannelId) {
		return getGspPaymentUrl(gspUrlPrefix, paymentChannelId, "init");
	}

	public String getGspPaymentPayUrl(String gspUrlPrefix, int paymentChannelId) {
		return getGspPaymentUrl(gspUrlPrefix, paymentChannelId, "pay");
	}

	public String getGspPaymentConfigUrl(String gspUrlPrefix) {
		return gspUrlPrefix + "service/config/client";
	}

	public String sendPaymentInitRequest(
			String gspUrlPrefix,
			int paymentChannelId,
			Map<String, String> params) throws IOException {
		String url = getGspPaymentInitUrl(gspUrlPrefix, paymentChannelId);
		return HttpUtils.stringFromPost(url, params);
	}

	public String sendPaymentPayRequest(String gspUrlPrefix, int paymentChannelId, Map<String, String> params)
			throws IOException {
		String url = getGspPaymentPayUrl(gspUrlPrefix, paymentChannelId);
		return HttpUtils.stringFromPost(url, params);
	}

	public void sendPaymentCancelRequest(String gspUrlPrefix, int paymentChannelId, String orderId) throws IOException {
		String url = getGspPaymentCancelUrl(gspUrlPrefix, paymentChannelId);
		// The order id is appended without encoding and the response body is discarded, so only an
		// IOException signals failure.
		url += "?order_id=" + orderId;
		HttpUtils.bytesFromUrl(url);
	}

	public String sendPaymentCheckRequest(String gspUrlPrefix, String orderIds) throws IOException {
		// The user id comes from GspMetaHive, not from the caller.
		String url = gspUrlPrefix + PAYMENT_CHECK_URL
				+ "?orderIds=" + orderIds + "&userId=" + GspMetaHive.getInstance().getGameUserId();
		return HttpUtils.stringFromUrl(url);
	}

	public String sendPaymentCheckRequest(String gspUrlPrefix, String[] initOrderIds) throws IOException {
		// For example, {"a","b"} becomes "a,b" before delegating.
		String orderIdsString = StringUtils.join(initOrderIds, ",");
		return sendPaymentCheckRequest(gspUrlPrefix, orderIdsString);
	}
}
