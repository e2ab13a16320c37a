/*
 * Connects the payment framework's channel to Google Play billing through the Sdk singleton. After
 * Sdk init finishes, a daemon thread polls once a second until a product query succeeds, then
 * publishes the raw product JSON and a map from product id to GPProductInfo. Lookups read that
 * map, or fall back to the channel's configured values until it exists. Orders are built locally,
 * pay results from Sdk are mapped onto PaymentCallback outcomes, and dealPayment consumes
 * purchases. init must run before callPay, which fails while the map is still null.
 */
package com.misarel.gsp.android.googleplay;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.appsflyer.AppsflyerAppEventsDelegate;
import com.misarel.gsp.android.bridge.GspBridge;
import com.misarel.gsp.android.config.PaymentDynamicConfigManager;
import com.misarel.gsp.android.exception.GspErrorCode;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.facebook.FacebookAppEventsDelegate;
import com.misarel.gsp.android.payment.AppOrderId;
import com.misarel.gsp.android.payment.OrderInitInfo;
import com.misarel.gsp.android.payment.PaymentChannel;
import com.misarel.gsp.android.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentChannelForGoogleplay extends PaymentChannel {
    /**
     * Monitor for getGooglePlayProductsInfos. It serialises concurrent product queries and carries
     * the wait/notify between the querying thread and the second query's callback.
     */
    private final Object lock = new Object();
    /**
     * Monitor for the consume handshake in dealPayment, kept apart from lock so consuming never
     * waits on a product query.
     */
    private final Object dealLock = new Object();

    static final String TAG = PaymentChannelForGoogleplay.class.getName();
    /**
     * volatile so writes from the loader thread are visible to caller threads. productJson is
     * always assigned before productMap, so a non-null productMap implies productJson is set.
     */
    private volatile JSONObject productJson;
    private volatile Map<String, GPProductInfo> productMap;

    @Override
    public String getProductInfoApi() {
        // Tests productMap rather than productJson, so the JSON is only returned once the map has
        // also been published.
        if (productMap!=null){
            return productJson.toString();
        } else {
            return null;
        }
    }

    /**
     * Prefers the Google Play value and falls back to the configured value when the product or key
     * is missing or the value is empty. For example, an unknown product id yields the config price
     * instead of null.
     */
    @Override
    public String getRemoteProductInfo(String productId, String key) {
        if (productMap!=null){
            GPProductInfo info = productMap.get(productId);
            String value = info==null?null:info.get(key);
            if (StringUtils.isNullOrEmpty(value)){
                return getProductInfo(getChannelId(), productId, key);
            }else{
                return value;
            }
        }
        return getProductInfo(getChannelId(),productId,key);
    }

    @Override
    public String getProductInfo(String productId, String key) {
        // Unlike getRemoteProductInfo, there is no fallback once the map is loaded: a product
        // absent from Google Play's answer returns null here.
        if (productMap!=null){
            GPProductInfo info = productMap.get(productId);
            return info==null?null:info.get(key);
        } else {
            return getProductInfo(getChannelId(),productId,key);
        }
    }

    /**
     * Before the map loads this reads "googleplay.type" from channel config; afterwards it reads
     * it from the product info returned by Google Play.
     */
    public String getProductType(String productId){
        return getProductInfo(productId, "googleplay.type");
    }

    @Override
    public void init(final Activity activity, GspBridge gspBridge, PaymentCallback paymentCallback) {
        super.init(activity, gspBridge, paymentCallback);
        // The Runnable is handed to Sdk init, and the loader thread is only started from it, so
        // product queries never run before Sdk is initialised.
        Sdk.getInstance().init(activity, new Runnable() {
            @Override
            public void run() {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Retries every second while getGooglePlayProductsInfos returns null. That
                        // happens when config has no product ids, when the wait is interrupted, or
                        // when parsing the list fails.
                        for (;;){
                            final JSONObject productsJson = getGooglePlayProductsInfos();
                            if (productsJson!=null){
                                // Set before productMap so getProductInfoApi never sees a
                                // published map without its JSON.
                                productJson = productsJson;

                                Map<String, GPProductInfo> priceMap = new HashMap<String, GPProductInfo>();
                                try {
                                    // getJSONArray throws if the key is absent. Entries already
                                    // put stay in priceMap, and that partial map is still
                                    // published below.
                                    JSONArray inappJsonArray = productsJson.getJSONArray("inapp");
                                    for (int i = 0; i < inappJsonArray.length(); i++) {
                                        priceMap.put(inappJsonArray.getJSONObject(i).getString("productId"),
                                                GPProductInfo.parse(inappJsonArray.getJSONObject(i).toString()));
                                    }

                                    JSONArray subsJsonArray = productsJson.getJSONArray("subs");
                                    for (int i = 0; i < subsJsonArray.length(); i++) {
                                        priceMap.put(subsJsonArray.getJSONObject(i).getString("productId"),
                                                GPProductInfo.parse(subsJsonArray.getJSONObject(i).toString()));
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, e.getMessage(), e);
                                }
                                // Publishing ends the loop even if parsing stopped early. A
                                // missing product then falls back to config only in
                                // getRemoteProductInfo.
                                productMap = priceMap;
                                break;
                            }else{
                                try {
                                    Thread.sleep(1000);
                                } catch (Exception e) {
                                    // An interrupted sleep ends the loader for good, leaving
                                    // productMap null, so every later callPay fails with
                                    // TRANSACTION_INVALID_ARGUMENT.
                                    break;
                                }
                            }
                        }
                    }
                });
                // Daemon so a loader stuck retrying does not keep the process alive.
                thread.setDaemon(true);
                thread.start();
            }
        });
    }

    public JSONObject getGooglePlayProductsInfos() {
        Set<String> productIds = PaymentDynamicConfigManager.getInstance().getAllProductIdInfos(getChannelId());
        if (productIds == null) {
          Log.i(TAG, "productIds is null !!!");
          return null;
        }
        // Held for the whole query. wait() below releases it, which lets the subs callback enter
        // its own synchronized(lock) block.
        synchronized (lock){
            Log.i(TAG, ">>>>>>>> 开始查询商品列表");
            final ArrayList<String> inapp_ProductIds = new ArrayList<String>();
            final ArrayList<String> subs_ProductIds = new ArrayList<String>();
            // Types "gameCoin" and "inapp" go to the in-app query, "monthCard" and "subs" go to
            // subscriptions, and any other value, including null, is treated as in-app.
            for(String id:productIds){
                if("gameCoin".equals(getProductType(id)) || "inapp".equals(getProductType(id))){
                    inapp_ProductIds.add(id);
                }else if("monthCard".equals(getProductType(id))||"subs".equals(getProductType(id))){
                    subs_ProductIds.add(id);
                }else{
                    inapp_ProductIds.add(id);
                }
            }
            // Shared by both queries. Each callback appends to it, so after both return it holds
            // in-app items followed by subscription items.
            final List<GPProductInfo> ret=new ArrayList<GPProductInfo>(productIds.size());
            // set when both queries have finished, also if they finish before wait() is reached
            final boolean[] done = {false};

            Log.i(TAG, "inapp_ProductIds="+inapp_ProductIds.size()+", "+inapp_ProductIds);
            // The subs query is started only from the in-app callback, so the two queries run one
            // after the other and the final callback fires once.
            _getGoogleProductInfos("inapp", inapp_ProductIds,ret, new Sdk.SdkPayCallBack() {
                @Override
                public void payResult(int responseCode, String purchases, String dataSignature) {
                    Log.i(TAG, "subs_ProductIds="+subs_ProductIds.size()+", "+subs_ProductIds);
                    _getGoogleProductInfos("subs", subs_ProductIds, ret,new Sdk.SdkPayCallBack() {
                        @Override
                        public void payResult(int responseCode, String purchases, String dataSignature) {
                            // Monitors are reentrant, so this also works if Sdk answers
                            // synchronously on the waiting thread; done[0] then makes the while
                            // loop skip wait().
                            synchronized(lock) { // 同步块
                                Log.i(TAG, ">>>>>>>> 解锁");
                                done[0] = true;
                                lock.notifyAll(); // 唤醒线程
                            }
                        }
                    });
                }
            });
            try {
                Log.i(TAG, ">>>>>>>> 锁");
                // The loop guards against spurious wakeups and against a notify that happened
                // before wait() was reached.
                while (!done[0]) {
                    lock.wait(); // 等待线程
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
            Log.i(TAG, ">>>>>>>> 查询商品列表返回,size="+ret.size());

            try {
                // init reads "inapp" and "subs" arrays from the returned object.
                return GPProductInfo.parseList(ret);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Calls callBack exactly once on every path, which is what lets the chained queries in
     * getGooglePlayProductsInfos always reach notifyAll.
     */
    private void _getGoogleProductInfos(String type,final ArrayList<String> productIds, final List<GPProductInfo> ret, final Sdk.SdkPayCallBack callBack){
        // An empty id list skips the Sdk query and answers at once.
        if(productIds.size()>0){
            Sdk.getInstance().queryProductListByConfig(type, productIds, GspMetaInfo.getInstance().getPackageName(),new Sdk.SdkPayCallBack() {
                @Override
                public void payResult(int responseCode, String purchases, String dataSignature) {
                    // Only responseCode 0 adds products. A JSONException keeps the items parsed
                    // before it.
                    if(responseCode==0){
                        try {
                            JSONArray inappProducts= new JSONArray(purchases);
                            for(int i=0; i<inappProducts.length(); i++){
                                ret.add(GPProductInfo.parse(inappProducts.getString(i)));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Always reports 0, whatever the query returned, so callers cannot tell a
                    // failed query from an empty one.
                    callBack.payResult(0, "", "");
                }
            });
        }else{
            callBack.payResult(0, "", "");
        }
    }

    @Override
    protected AppOrderId sendPaymentInitRequest(String productId, String price, String currency, String extend, Map<Integer, String> gameDataMap) throws IOException, GspException {
        Log.i(TAG, "支付下单屏蔽="+productId+", extend="+extend + " gameDataMap=" + gameDataMap);
        JSONObject orderJson=new JSONObject();
        try {
            // Keys from extend are kept, but "result", "message", "product_id", "price" and
            // "currency" overwrite any with the same name. Example: extend {"a":1}, product "p1",
            // price "0.99", currency "USD" gives
            // {"a":1,"result":"success","message":"success","product_id":"p1","price":"0.99","currency":"USD"}.
            if(!TextUtils.isEmpty(extend)){
                // An unparsable extend leaves orderJson empty, and the puts below are skipped.
                orderJson=new JSONObject(extend);
            }
            orderJson.put("result", "success");
            orderJson.put("message", "success");
            orderJson.put("product_id", productId);
            // A null price or currency becomes the string "null".
            orderJson.put("price", String.valueOf(price));
            orderJson.put("currency", String.valueOf(currency));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // In this channel sendLogcenterTrack only writes to logcat.
        sendLogcenterTrack("init order return : "+orderJson.toString(), "init");
        // The order is built locally from orderJson. No request is sent to a server.
        return AppOrderId.fromJson(orderJson.toString());
    }

    @Override
    protected void callPay(final AppOrderId appOrderId, final PaymentCallback paymentCallback, String productId, final String extend, Map<Integer, String> gameDataMap) {
        final String orderID= appOrderId.getOrderId();
        // Fails at once while product details are still loading, using the same error as response
        // code 4.
        if(productMap==null){
        paymentCallback.onPayFailure(GspErrorCode.TRANSACTION_INVALID_ARGUMENT,orderID,"Requested product is not available for purchase");
        return;
        }
        Sdk.getInstance().pay(activity, productId, orderID, new Sdk.SdkPayCallBack() {
            @Override
            public void payResult(int code, String message, String dataSignature) {
                switch(code){
                    case 0 :
                        try{

                            // The raw purchase JSON and signature are stored in Sdk's maps under
                            // the order id before parsing, so they stay there even if the parse
                            // below throws.
                            Sdk.getInstance().getPurchaseDataMap().put(orderID, message);
                            Sdk.getInstance().getDataSignatureMap().put(orderID, dataSignature);
                            JSONObject jsonObject = new JSONObject(message);
                            // Uses the Google Play price and currency when known, otherwise the
                            // configured ones.
                            String price=getRemoteProductInfo(jsonObject.optString("productId"), "price");
                            String currency=getRemoteProductInfo(jsonObject.optString("productId"), "currency");

                            FacebookAppEventsDelegate.getInstance().onPurchased(GspMetaHive.getInstance().getGameUserId(),
                                    orderID,
                                    jsonObject.optString("productId"),
                                    price,
                                    currency,
                                    null);

                            AppsflyerAppEventsDelegate.getInstance().onPurchased(GspMetaHive.getInstance().getGameUserId(),
                                    orderID,
                                    message,
                                    price,
                                    currency,
                                    null);
                            // Success payload: parsed purchase, the original purchase string, its
                            // signature and the order id under "orderIds".
                            JSONObject result = new JSONObject();
                            result.put("purchaseData", jsonObject);
                            result.put("purchaseOriginJson", message);
                            result.put("dataSignature", dataSignature);
                            result.put("orderIds",orderID);
                            Log.i(TAG, "谷歌支付前端成功，订单请求GSP服务器"+result.toString());
                            paymentCallback.onPaySuccess(orderID, result.toString());
                        }catch (Exception e){
                            Log.e(TAG, e.getMessage(),e);
                            paymentCallback.onPayFailure(GspErrorCode.UNKNOWN,orderID,e.getMessage());
                        }
                        break;
                    // Codes 1 to 8 map to abort or to specific failures. Codes 1, 2, 4, 7 and 8
                    // follow the standard Play Billing responses, and any other code falls to
                    // "responseCode error".
                    case 1:
                        paymentCallback.onPayAbort(orderID);
                        break;
                    case 2:
                        paymentCallback.onPayFailure(GspErrorCode.NET_ERROR,orderID,"Network connection is down");
                        break;
                    case 3:
                        paymentCallback.onPayFailure(GspErrorCode.UNKNOWN,orderID,"Billing API version is not supported for the type requested");
                        break;
                    case 4:
                        paymentCallback.onPayFailure(GspErrorCode.TRANSACTION_INVALID_ARGUMENT,orderID,"Requested product is not available for purchase");
                        break;
                    case 5:
                        paymentCallback.onPayFailure(GspErrorCode.TRANSACTION_INVALID_ARGUMENT,orderID,"Invalid arguments provided to the API");
                        break;
                    case 6:
                        paymentCallback.onPayFailure(GspErrorCode.UNKNOWN,orderID,"Fatal error during the API action");
                        break;
                    case 7:
                        paymentCallback.onPayFailure(GspErrorCode.TRANSACTION_GSP_PAYMENT_SERVER_PAY_ERROR,orderID,"Failure to purchase since item is already owned");
                        break;
                    case 8:
                        paymentCallback.onPayFailure(GspErrorCode.UNKNOWN,orderID,"Failure to consume since item is not owned");
                        break;
                    default:
                        paymentCallback.onPayFailure(GspErrorCode.UNKNOWN,orderID,"responseCode error");
                }
            }
        });
    }
    @Override
    public int getChannelId()
    {
        // Channel id shared with GoogleplayPayActivity, and also the key used for config lookups
        // in this class.
        return GoogleplayPayActivity.CHANNEL_NO;
    }

    @Override
    protected boolean isPaymentPaySendFromFrontEnd() {
        return true;
    }

    @Override
    protected void dealPaymentCallback(String cartItemId) {
        // empty
    }

    /**
     * Returns an empty map whatever is stored, so no repay parameters are ever sent from this
     * channel.
     */
    @Override
    protected Map<String, String> constructRepayRequestParameters(Map<String, OrderInitInfo> localStorageOrderInit) {
        HashMap<String, String> parameters = new HashMap<String, String>(3);
        Log.i(TAG, "补单数据屏蔽, size="+ localStorageOrderInit.size());
        return parameters;
    }

    @Override
    protected void sendLogcenterTrack(String message, String type) {
        // 不记录
        Log.d(TAG, "Logcenter支付打点屏蔽="+type+", msg="+message);
    }

    @Override
    protected void sendPaymentTrack(String queryString) {
        // Only logs the query string; nothing is sent.
        Log.d(TAG, "Payment支付打点屏蔽, queryString="+queryString);
    }

    @Override
    public boolean isUseLocalOrderStorage() {
        // Returns false for this channel, although dealPayment still removes entries from
        // localOrderStorage.
        return false;
    }

    @Override
    public String getPurchases(String productType){
        return Sdk.getInstance().getPurchases(productType);
    }

    @Override
    public int dealPayment(String productId, String info, boolean isBilingSuccess) {
        // On billing success the thread blocks until the consume answers and returns Sdk's
        // response code. The entry is removed from localOrderStorage only when that code is 0.
        if(isBilingSuccess){
            // Stays 5 if the wait is interrupted before the consume answers, so the caller sees a
            // non-zero result and the order is kept.
            final int[] result = {5};
            // set when the consume has answered, also if it answered before wait() is reached
            final boolean[] done = {false};
            synchronized(dealLock) { // 同步块
                // Started while dealLock is held; the callback blocks until wait() releases it, or
                // runs reentrantly if Sdk answers on this thread.
                Sdk.getInstance().consumePurchase(productId, new Sdk.SdkPayCallBack() {
                    @Override
                    public void payResult(int responseCode, String responseString, String responseSignature) {
                        synchronized(dealLock) { // 同步块
                            Log.i(TAG, ">>>>>>>> 解锁");
                            result[0] = responseCode;
                            done[0] = true;
                            dealLock.notifyAll(); // 唤醒线程
                        }
                    }
                });
                try {
                    Log.i(TAG, ">>>>>>>> 锁");
                    // done[0] covers both a spurious wakeup and an answer that arrived before
                    // wait().
                    while (!done[0]) {
                        dealLock.wait(); // 等待线程
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if(result[0] == 0){
                localOrderStorage.remove(productId);
            }
            return result[0];
        }else{
            // Without billing success the consume is fire-and-forget: its response is ignored, and
            // the order is removed and 0 returned immediately.
            Sdk.getInstance().consumePurchase(productId, new Sdk.SdkPayCallBack() {
                @Override
                public void payResult(int responseCode, String responseString, String responseSignature) {

                }
            });
            localOrderStorage.remove(productId);
            return 0;
        }
    }
}
