/*
 * Google Play version of the operator payment interface; every store call goes through the shared
 * GSP bridge on channel 53. googleplayBuy registers the caller's callback and starts a payment
 * with a JSON extra holding the order id and apk_channel. getGoogleplayProductsInfos fetches
 * product details on a background task, and getPurchases returns the bridge's purchase string for
 * a product type. The two consume methods ask the bridge to settle a purchase token, one reporting
 * the outcome to a callback and one not. buy does nothing, so purchases start through
 * googleplayBuy.
 */
package com.misarel.gsp.android.googleplay;

import android.os.AsyncTask;
import android.util.Log;

import com.misarel.android.InvokeCallback;
import com.misarel.android.MainActivityHolder;
import com.misarel.android.operatorpayment.OPPayment;
import com.misarel.android.operatorpayment.OrderIdGenerator;
import com.misarel.gsp.android.CloverGspBridgeCallback;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.exception.GspErrorCode;
import com.misarel.gsp.android.utils.ContextUtils;
import com.misarel.gsp.android.utils.StringUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayPaymentDelegate implements OPPayment {
    private static final String TAG = GooglePlayPaymentDelegate.class.getName();

    /**
     * Same number as GoogleplayPayActivity.CHANNEL_NO.
     */
    private static final int CHANNEL_ID = 53;

    @Override
    public String getConsumerName() {
        return "googleplay";
    }

    @Override
    public String generateOrderId() {
        return OrderIdGenerator.genOrderId();
    }

    @Override
    public void buy(String orderId, Map<String, Object> extraRequestParams, InvokeCallback callback) {
        // do nothing
    }

    public void googleplayBuy(String orderId, String productId, final InvokeCallback callback) {
        Log.i(TAG, "----Start google play payment! productId = " + productId);
        if (!StringUtils.isNullOrEmpty(productId)) {
            CloverGspBridgeCallback.getInstance().setPaymentCallback(callback);
            Log.i(TAG, "----start GooglePlayPaymentDelegate callPay");
            // Builds the extra data {"order_id":..., "apk_channel":...}; if a put throws, the
            // exception is only printed and the fields added so far are still sent.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("order_id", orderId);
                jsonObject.put("apk_channel", MainActivityHolder.ACTIVITY.getResources().getString(R.string.apk_channel));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            GspEnvironment.getInstance().getBridge().callPay(CHANNEL_ID, productId, jsonObject.toString());
        } else {
            callback.onError(GspErrorCode.INVALID_ARGUMENT.getValue(), "productId is null or empty!!!");
        }
    }

    //获取当前app在GooglePlay中已注册的productId（商品）可查询相关信息

    public void getGoogleplayProductsInfos(final InvokeCallback callback){
        Log.i(TAG, "---Start getGoogleplayProductsInfos!!!");
        // doInBackground runs off the main thread, so both onSuccess and onError reach the
        // callback on that background thread.
        ContextUtils.executeTask(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try{
                    String value = GspEnvironment.getInstance().getBridge().productsInfos(CHANNEL_ID);

                    // A null result is reported as error code 0 with an empty message; an
                    // exception is also reported with code 0, plus its message.
                    if(value!=null){
                       Log.i(TAG, value);
                        callback.onSuccess(value);
                    }
                    else{
                        callback.onError(0, "");
                    }
                }
                catch (Exception e){
                    Log.e(TAG, "---getGoogleplayProductsInfos error, " + e.getMessage(), e);
                    callback.onError(0, "getGoogleplayProductsInfos error, " + e.getMessage());
                }
                return null;
            }
        }, new Void[0]);
    }


    public String getPurchases(String productType){
        Log.i(TAG, "----Start getPurchases");
        if(!StringUtils.isNullOrEmpty(productType)) {
            return GspEnvironment.getInstance().getBridge().getPurchases(CHANNEL_ID, productType);
        }
        // A null or empty type skips the bridge and returns an empty string.
        return "";
    }

    public void consumePurchaseAsync(String purchaseToken,String productId,final InvokeCallback callback){
        Log.i(TAG, "----Start consumePurchase");
        // With no callback the method returns at once and nothing is consumed.
        if (callback  == null) return;
        if (!StringUtils.isNullOrEmpty(purchaseToken)) {
            // A return of 0 counts as success; any other value is passed to onError as the error
            // code.
            int ret = GspEnvironment.getInstance().getBridge().dealPayment(CHANNEL_ID,purchaseToken,productId,true );
            if(ret==0){
                callback.onSuccess(null);
            }
            else{
                callback.onError(ret, "consume failed");
            }
        }
        else{
            callback.onError(GspErrorCode.INVALID_ARGUMENT.getValue(), "productId is null or empty!!!");
        }
    }

    /**
     * Unlike consumePurchaseAsync, this passes false as the last argument and discards the
     * bridge's return code.
     */
    public void consumePurchase(String purchaseToken,String productId){
        Log.i(TAG, "----Start consumePurchase");
        if(!StringUtils.isNullOrEmpty(purchaseToken)) {
            GspEnvironment.getInstance().getBridge().dealPayment(CHANNEL_ID,purchaseToken,productId,false);
        }
    }

}
