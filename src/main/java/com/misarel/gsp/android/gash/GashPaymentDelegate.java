/*
 * Gash version of the operator payment interface, with gashBuy as its working entry point. For a
 * non-empty productId, gashBuy registers the caller's callback with the shared bridge callback
 * singleton. It then asks the bridge to start a payment on channel 16, passing the apk_channel
 * string resource as extra data. A null or empty productId goes straight to the callback as an
 * invalid-argument error. buy does nothing, so Gash orders start through gashBuy.
 */
package com.misarel.gsp.android.gash;

import android.util.Log;

import com.misarel.android.InvokeCallback;
import com.misarel.android.MainActivityHolder;
import com.misarel.android.operatorpayment.OPPayment;
import com.misarel.android.operatorpayment.OrderIdGenerator;
import com.misarel.gsp.android.CloverGspBridgeCallback;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.exception.GspErrorCode;
import com.misarel.gsp.android.googleplay.R;
import com.misarel.gsp.android.utils.StringUtils;

import java.util.Map;

public class GashPaymentDelegate implements OPPayment {
    private static final String TAG = GashPaymentDelegate.class.getName();

    /**
     * Same value that PaymentChannelForGash.getChannelId returns.
     */
    private static final int CHANNEL_ID = 16;

    @Override
    public String getConsumerName() {
        return "gash";
    }

    @Override
    public String generateOrderId() {
        return OrderIdGenerator.genOrderId();
    }

    public void gashBuy(String orderId, String productId, InvokeCallback callback) {
        Log.i(TAG, "----Start gash payment! productId = " + productId);
        if (!StringUtils.isNullOrEmpty(productId)) {
            // The callback is registered before callPay so that a result produced by the bridge
            // can find it.
            CloverGspBridgeCallback.getInstance().setPaymentCallback(callback);
            Log.i(TAG, "----start GashPaymentDelegate callPay");
            // MainActivityHolder.ACTIVITY must already be set, since its resources supply the
            // channel string.
            String configChannelNo = MainActivityHolder.ACTIVITY.getResources().getString(R.string.apk_channel);
            GspEnvironment.getInstance().getBridge().callPay(CHANNEL_ID, productId,configChannelNo);
        } else {
            callback.onError(GspErrorCode.INVALID_ARGUMENT.getValue(), "productId is null or empty!!!");
        }
    }


    @Override
    public void buy(String orderId, Map<String, Object> extraRequestParams, InvokeCallback callback) {
        // do nothing
    }
}
