/*
 * Gash payment channel. callPay reads token and coid from the app order's JSON and hands them to
 * Sdk.pay with the hosting activity, which opens GashPayActivity. The outcome comes back through
 * the anonymous callback: result code 1 reports success for the order, and any other code reports
 * an abort.
 */
package com.misarel.gsp.android.gash;

import android.content.Intent;
import android.util.Log;

import com.misarel.gsp.android.payment.AppOrderId;
import com.misarel.gsp.android.payment.PaymentChannel;

import java.util.Map;

public class PaymentChannelForGash extends PaymentChannel {
    static final String TAG = PaymentChannelForGash.class.getName();

    @Override
    protected void callPay(final AppOrderId appOrderId, final PaymentChannel.PaymentCallback paymentCallback, String productId, String extend, Map<Integer, String> gameData) {
        final String orderID = appOrderId.getOrderId();
        // activity is inherited from PaymentChannel; a missing "token" or "coid" key in the order
        // JSON stops this call before Sdk.pay runs.
        Sdk.getInstance().pay(activity, appOrderId.getJson().get("token").toString(),appOrderId.getJson().get("coid").toString(), new Sdk.SdkPayCallBack() {
            @Override
            public void payResult(int requestCode, int resultCode, Intent data) {
                // For example, resultCode 0 or -1 both count as an abort; on success the SDKRESULT
                // extra is only logged and not passed on.
                if (resultCode == 1) {
                    String sdkResult = data.getStringExtra("SDKRESULT");//拿出支付结果
                    Log.i(TAG, "SDKRESULT = " + sdkResult);
                    paymentCallback.onPaySuccess(orderID, null);
                } else {
                    paymentCallback.onPayAbort(orderID);
                }
            }
        });
    }

    @Override
    public int getChannelId() {
        return 16;
    }
}
