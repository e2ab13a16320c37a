/*
 * Wraps the Play Billing client in one process-wide instance that is both its connection listener
 * and its purchase listener. init builds and connects the client and runs the init callback once,
 * after a successful setup. queryProductListByConfig caches product details that callBuy later
 * looks up. callBuy records the order id and sends it into the billing flow as the profile id, so
 * onPurchasesUpdated can match the returned purchase and report it once to the stored callback.
 * getPurchases blocks its caller until the asynchronous query has filled the order-keyed maps of
 * purchase JSON and signatures, which consumePurchase then reads and clears.
 */
package com.misarel.gsp.android.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.QueryPurchasesParams;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.payment.PaymentChannel;
import com.misarel.gsp.android.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Because one object implements both listener interfaces, the same instance passed to setListener
 * and startConnection receives connection changes and purchase results, and shares the order state
 * kept in its fields.
 */
public class Sdk implements BillingClientStateListener, PurchasesUpdatedListener {

    /**
     * resultCode is a billing response code, 0 on success. The second argument is product JSON, a
     * debug message or purchase JSON, depending on the caller; the third is the purchase signature
     * or null.
     */
    public interface SdkPayCallBack {
        void payResult(int resultCode, String purchaseData, String dataSignature);
    }

    public static final int API_VERSION = 3;

    // ====================================================================================
    // 获取商品列表或购买时 返回code码

    /** Success */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    /** User pressed back or canceled a dialog */
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    /** Network connection is down */
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    /** Billing API version is not supported for the type requested */
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Requested product is not available for purchase
     */
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    /** Invalid arguments provided to the API */
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    /** Fatal error during the API action */
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    /** Item already owned */
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * Item is not owned
     */
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    // ====================================================================================


    public final static int MAX_GOOGLE_SIZE = 20;

    static final String TAG = "谷歌SDK";
    /**
     * Created eagerly when the class loads; the protected constructor leaves getInstance as the
     * usual way to reach it.
     */
    protected static Sdk instance = new Sdk();

    private SdkPayCallBack callBack;
    /**
     * Written only by the two connection listener methods; reconnectGooglePlay reads it to decide
     * whether to reconnect.
     */
    private boolean isConnected = false;
    private Activity mainActivity = null;
    /**
     * Set to null after its first run, so later reconnections do not run it again.
     */
    private Runnable onInitFinished = null;

    /** 当前获取到的商品列表 */
    private List<ProductDetails> productDetailsList = new ArrayList<>();

    /** key=orderId, value=订单详细数据 */
    private Map<String, String> purchaseDataMap = new HashMap<String, String>();

    /** key=orderId, value=验证签名数据 */
    private Map<String, String> dataSignatureMap = new HashMap<String, String>();

    /** 当前支付检查订单ID  */
    private String requestOrderId;

    /**
     * The activity registered here is the one finishGooglePlayPaymentActivity closes once a
     * purchase result arrives.
     */
    public void setGooglePlayPaymentActivity(Activity googlePlayPaymentActivity) {
        this.googlePlayPaymentActivity = googlePlayPaymentActivity;
    }

    /** 谷歌支付过程界面 */
    private Activity googlePlayPaymentActivity;

    /**
     * Does nothing when no activity is registered; the reference is not cleared after finish.
     */
    public void finishGooglePlayPaymentActivity() {
        if (googlePlayPaymentActivity != null){
            googlePlayPaymentActivity.finish();
        }
    }

    protected Sdk() {

    }

    public static Sdk getInstance() {
        return instance;
    }

    public SdkPayCallBack getCallBack() {
        return callBack;
    }

    public void setCallBack(SdkPayCallBack callBack) {
        this.callBack = callBack;
    }

    public boolean getIsConnected() {
        return this.isConnected;
    }

    /**
     * Returns the field itself, so a caller's changes alter the cache that consumePurchase reads.
     */
    public Map<String, String> getPurchaseDataMap() {
        return purchaseDataMap;
    }

    public Map<String, String> getDataSignatureMap() {
        return dataSignatureMap;
    }

    /**
     * Null until init runs. Only reconnectGooglePlay and consumePurchase check it, so init must
     * come first.
     */
    private BillingClient billingClient;

    /**
     * Guards both order maps while getPurchases fills them, and is the monitor the query listener
     * uses to wake the waiting caller.
     */
    private final Object dealLock = new Object();

    public void init(Activity activity, final Runnable onInitFinished) {
        Log.i(TAG, ">>>>>>>>>>>>>>> 初始化谷歌结算库 >>>>>>>>>>>>>>>");

        // 保存activity 注册监听
        this.mainActivity = activity;
        this.onInitFinished = onInitFinished;

        // Pending one-time purchases are enabled, so a purchase can arrive in a state other than
        // PURCHASED; consumePurchase checks for that before consuming.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .enableAutoServiceReconnection()
                .build();
        // The outcome arrives asynchronously in onBillingSetupFinished, not here.
        billingClient.startConnection(this);
    }


    /** 重连谷歌 */
    public void reconnectGooglePlay(){
        // Reconnects only when a client exists and the last setup callback did not leave the flag
        // true.
        if (billingClient != null && !isConnected){
            Log.i(TAG, ">>>>>>>>>>>>>>> 重连谷歌结算库 >>>>>>>>>>>>>>>");
            billingClient.startConnection(this);
        }
    }

    /** 获取产品列表 */
    public void queryProductListByConfig(String productType, ArrayList<String> configProductIds, String packageName, final SdkPayCallBack callback) {
        // configProductIds must not be null, since toString is called on it before any query.
        Log.i(TAG, "获取商品列表=" + productType + ",configProductIds=" + configProductIds.toString());

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>(configProductIds.size());
        // Any productType other than the SUBS string is queried as INAPP; for example, "inapp" or
        // an empty string both give one-time products.
        if(productType.equals(BillingClient.ProductType.SUBS)) {// 获取订阅列表
            for (String productId : configProductIds) {
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.SUBS).build());
            }
        } else {// 获取一次性产品列表
            for (String productId : configProductIds) {
                productList.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(BillingClient.ProductType.INAPP).build());
            }
        }

        // 填从google play console上配置好的商品信息
        QueryProductDetailsParams.Builder queryProductDetailsParamsBuilder = QueryProductDetailsParams.newBuilder();
        queryProductDetailsParamsBuilder.setProductList(productList);
        // The listener runs later on the library's callback thread, so this method returns before
        // any result is known.
        billingClient.queryProductDetailsAsync(queryProductDetailsParamsBuilder.build(),
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(BillingResult billingResult, QueryProductDetailsResult queryProductDetailsResult) {
                        // 对返回结果进行处理
                        int responseCode = billingResult.getResponseCode();
                        // Compared with 0, which matches the library's OK code.
                        if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                            JSONArray products = new JSONArray();
                            // This local list shadows the field of the same name, so the cache is
                            // reached through Sdk.this below.
                            List<ProductDetails> productDetailsList = queryProductDetailsResult.getProductDetailsList();
                            for (ProductDetails pd : productDetailsList) {
                                // A subscription has no one-time offer to price it: it is left
                                // out, as a product that fails below is.
                                if (pd.getOneTimePurchaseOfferDetails() == null) continue;
                                JSONObject jb = new JSONObject();
                                try {
                                    jb.put("productId", pd.getProductId());
                                    jb.put("type", pd.getProductType());
                                    jb.put("price", pd.getOneTimePurchaseOfferDetails().getFormattedPrice());
                                    jb.put("price_amount_micros", pd.getOneTimePurchaseOfferDetails().getPriceAmountMicros());
                                    jb.put("price_currency_code", pd.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                                    jb.put("title", pd.getTitle());
                                    jb.put("description", pd.getDescription());
                                    // Each element is the object's string form, so the callback
                                    // receives an array of strings, such as
                                    // ["{\"productId\":\"a\",...}"], not an array of objects.
                                    products.put(jb.toString());

                                    // Appended, not replaced, on every successful query; callBuy
                                    // takes the first entry with a matching id.
                                    Sdk.this.productDetailsList.add(pd);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            Log.i(TAG, "获取商品列表成功 = " + products.length());
                            // Reports code 0 and the JSON array text even when no product passed
                            // the filter, which gives "[]".
                            callback.payResult(0, products.toString(), null);
                        } else {
                            Log.e(TAG, "获取商品列表失败=" + responseCode + ", " +  billingResult.getDebugMessage());
                            // On failure, the second argument carries the library's debug message
                            // instead of product data.
                            callback.payResult(responseCode, billingResult.getDebugMessage(), null);
                        }
                    }
                });
    }

    /** 一次支付 */
    public void pay(Activity activity, String productId, String orderId, SdkPayCallBack callBack){
        // 设置支付回调
        this.setCallBack(callBack);
        // The product and order ids travel as intent extras to the payment activity; the callback
        // stays in this singleton.
        Intent it = new Intent(activity, GoogleplayPayActivity.class);
        it.putExtra("productId", productId);
        it.putExtra("orderId", orderId);
        activity.startActivity(it);
    }

    /** 调起支付 */
    public int callBuy(Activity activity, String productId,String orderId) {
        Log.d(TAG, "调起支付=" + productId+", " +orderId);

        try {
            // Stored before the product lookup, so the new id replaces the old one even when the
            // lookup fails.
            requestOrderId = orderId;

            // 找出product
            ProductDetails productDetails = null;
            // Needs an earlier successful queryProductListByConfig that included this product id,
            // or the lookup finds nothing.
            for (ProductDetails pd: productDetailsList) {
                if (pd.getProductId().equals(productId)) {
                    productDetails = pd;
                    break;
                }
            }
            if (productDetails == null) {
                // Caught below and turned into the developer-error code.
                throw new Exception("product not exists in SDK");
            }

            List<BillingFlowParams.ProductDetailsParams> paramsList =  new ArrayList<>(1);
            paramsList.add(BillingFlowParams.ProductDetailsParams
                                .newBuilder().setProductDetails(productDetails).build()
            );

            // The game user id is sent as the account id and the order id as the profile id;
            // onPurchasesUpdated and getPurchases read the profile id back to match purchases to
            // orders.
            BillingFlowParams flowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(paramsList)
                                                    .setObfuscatedAccountId(GspMetaHive.getInstance().getGameUserId()) // 标识当前账号
                                                    .setObfuscatedProfileId(orderId)
                                                    .build();

            BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams);
            // This is only the launch result; the purchase outcome comes later through
            // onPurchasesUpdated.
            return billingResult.getResponseCode();
        }catch (Exception e) {
            e.printStackTrace();
            // Any exception, including a product missing from the cache, returns 5.
            return BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
        }
    }


    /** 获取当前账号所有订单
     * */
    public String getPurchases(@NonNull @BillingClient.ProductType String productType) {
        Log.i(TAG, ">>>>>>>>>>>>>>>>>>>> 获取所有购买列表 = " + productType);

        // Filled inside the listener and read only after the wait below returns.
        JSONArray purchases = new JSONArray();

        // 枷锁 同步出取到的所有订单
        synchronized (dealLock) {
            // The caller holds dealLock while starting the query, and wait releases it, so the
            // listener's notifyAll cannot run before this thread is waiting.
            QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                    .setProductType(productType)
                    .build();

            billingClient.queryPurchasesAsync( queryPurchasesParams, new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                    // 加锁
                    synchronized (dealLock) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                            // 所有的订单
                            Log.i(TAG, ">>>>>>>>>>>>>>>>>>>> 获取所有购买列表成功，size=" + list.size());
                            for (int i=0; i<list.size(); i++) {
                                Purchase purchase = list.get(i);
                                // 有订单号
                                String orderId = purchase.getAccountIdentifiers().getObfuscatedProfileId();
                                if (!TextUtils.isEmpty(orderId)) {
                                    // 缓存所有的订单
                                    purchaseDataMap.put(orderId, purchase.getOriginalJson());
                                    dataSignatureMap.put(orderId, purchase.getSignature());

                                    JSONObject joRoot = null;
                                    try {
                                        // If parsing fails, the maps have already been updated,
                                        // but the entry is missing from the returned array.
                                        joRoot = new JSONObject(purchase.getOriginalJson());

                                        JSONObject jb = new JSONObject();
                                        jb.put("purchaseData", joRoot);
                                        jb.put("purchaseOriginJson", purchase.getOriginalJson());
                                        jb.put("dataSignature", purchase.getSignature());
                                        // Holds a single order id string despite the plural key.
                                        jb.put("orderIds", orderId);
                                        purchases.put(jb);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Log.e(TAG, ">>>>>>>>>>>>>>>>>>>> 有无订单号的错误订单=" + purchase.getOriginalJson());
                                }
                            }
                        } else {
                            // 返回错误
                            Log.w(TAG, ">>>>>>>>>>>>>>>>>>>> 获取所有购买列表失败=" + responseCode);
                        }
                        Log.i(TAG, ">>>>>>>> 解锁");
                        // Called on success and on failure alike, so the caller wakes either way;
                        // on failure it returns "[]".
                        dealLock.notifyAll();
                    }
                }
            });

            // wait直到 获取到所有订单数据
            try {
                Log.i(TAG, ">>>>>>>> 锁");
                // Blocks until notified. On interruption the stack trace is printed and the method
                // returns whatever the array holds at that moment.
                dealLock.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // 返回所有订单
        Log.i(TAG, ">>>>>>>>>>>>>>>>>>>> 获取所有购买列表=" + purchases.toString());
        // Each element has purchaseData as a parsed object, purchaseOriginJson as the raw string,
        // dataSignature and orderIds.
        return purchases.toString();
    }

    /** 消耗订单 */
    public void consumePurchase(final String orderId, final SdkPayCallBack callback) {
        try{
            // Depends on an earlier getPurchases that cached this order id; otherwise both lookups
            // are null.
            String purchaseData = purchaseDataMap.get(orderId);
            String dataSignature = dataSignatureMap.get(orderId);
            // A missing cache entry or a missing client both report developer error without
            // calling the library.
            if (purchaseData == null || dataSignature == null || billingClient == null) {
                Log.w(TAG, ">>>>>>>>>>>>>>>>>>>> 调用消耗失败，sdk未初始化");
                callback.payResult(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR, null, null);
                return;
            }

            // Rebuilds the Purchase from the cached JSON and signature; a parse failure lands in
            // the catch below and reports 5.
            Purchase purchase = new Purchase(purchaseData, dataSignature);
            // Looks up a configured product type for the purchase's first product id through
            // PaymentChannel.
            String googlePlayProductType = PaymentChannel.getProductInfo(53, purchase.getSkus().get(0), "googleplay.type");
            // 游戏币类型才消耗，其他类型（订阅）不消耗
            if ("gameCoin".equals(googlePlayProductType)) {
                // 判断是否未支付
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    // A purchase that is not PURCHASED, such as a pending one, is rejected with 5
                    // and stays cached, so the call can be repeated later.
                    Log.w(TAG, ">>>>>>>>>>>>>>>>>>>> 调用消耗失败:" + orderId + " 该订单不是购买状态=" + purchase.getPurchaseState());
                    callback.payResult(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR, null, null);
                    return;
                }

                Log.i(TAG, ">>>>>>>>>>>>>>>>>>>> 调用消耗 ：" + orderId);

                ConsumeParams consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String s) {
                        int responseCode = billingResult.getResponseCode();
                        if (responseCode == BILLING_RESPONSE_RESULT_OK) {
                            Log.i(TAG, ">>>>>>>>>>>>>>>>>>>> 调用消耗成功");

                            // 删除订单数据
                            purchaseDataMap.remove(orderId);
                            dataSignatureMap.remove(orderId);

                        } else {
                            Log.w(TAG, ">>>>>>>>>>>>>>>>>>>> 调用消耗失败:" + responseCode);
                        }
                        // The callback receives the library's code on every outcome, success or
                        // not.
                        callback.payResult(responseCode, null, null);
                    }
                };

                billingClient.consumeAsync(consumeParams, listener);
            }else {
                Log.i(TAG, ">>>>>>>>>>>>>>>>>>>> 订阅商品无需消耗：" + orderId);

                // 删除订单数据
                purchaseDataMap.remove(orderId);
                dataSignatureMap.remove(orderId);

                // Reports success without calling the library, after dropping the cached entry.
                callback.payResult(BILLING_RESPONSE_RESULT_OK, null, null);
                return;
            }
        }catch (Exception e){
            Log.e(TAG, ">>>>>>>>>>>>>>>>>>>> 调用消耗失败, json解析问题："+e.getMessage());
            callback.payResult(BILLING_RESPONSE_RESULT_DEVELOPER_ERROR, null, null);
            return;
        }

    }

    //---------------------------上面为SDK接口相关，下面实现Google的listener----------------------------

    /** 结算库 断开连接 */
    @Override
    public void onBillingServiceDisconnected() {
        Log.i(TAG, ">>>>>>>>>>>>>>> 谷歌结算库失去连接 >>>>>>>>>>>>>>>");
        // Lets reconnectGooglePlay start a new connection.
        isConnected = false;
    }

    /** 结算库 已连接 */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.i(TAG, ">>>>>>>>>>>>>>> 谷歌结算库连接失败 >>>>>>>>>>>>>>>" + billingResult.getDebugMessage());
            isConnected = false;
            // onInitFinished is kept, so a later successful setup can still run it.
            return;
        }

        Log.i(TAG, ">>>>>>>>>>>>>>> 谷歌结算库已连接 >>>>>>>>>>>>>>>");
        isConnected = true;

        // The init callback runs only if the network check passes at this moment; otherwise it
        // waits for the next successful setup.
        if (NetworkUtils.isConnect(mainActivity) && onInitFinished != null) {
            onInitFinished.run();
            onInitFinished = null;
        }
    }

    /**
     * 支付结果回调
     * */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
        // The result code decides which callback code is sent; every branch that sees the current
        // order clears requestOrderId and closes the payment activity.
        switch (billingResult.getResponseCode()) {
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "购买成功="+list.size());
                for (int i=0; i<list.size(); i++) {
                    Purchase purchase = list.get(i);
                    // 有订单号
                    String orderId = purchase.getAccountIdentifiers().getObfuscatedProfileId();
                    Log.i(TAG, "订单数据="+purchase);
                    // Only the purchase whose profile id equals the order from callBuy is reported
                    // here; other purchases in the list are just logged.
                    if (requestOrderId != null &&  requestOrderId.equals(orderId)) {// 判断是否当前请求的订单
                        String purchaseData = purchase.getOriginalJson();
                        String dataSignature = purchase.getSignature();
                        Log.i(TAG, "当前订单购买成功="+orderId + " 订单状态="+purchase.getPurchaseState() +"  purchaseData="+purchaseData+" dataSignature="+ dataSignature);
                        if (getInstance().getCallBack() != null) {
                            // The callback is cleared right after use, so one pay call gets at
                            // most one result.
                            getInstance().getCallBack().payResult(BILLING_RESPONSE_RESULT_OK, purchaseData, dataSignature);
                            getInstance().setCallBack(null);
                        }
                        // 置空requestOrderId字段
                        requestOrderId = null;

                        // 关闭google界面
                        finishGooglePlayPaymentActivity();
                    }
                }
                break;
            default:
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    Log.i(TAG, "购买取消："+billingResult.getDebugMessage());

                    if (getInstance().getCallBack() != null) {
                        // A cancel reports the library's USER_CANCELED code with no purchase data.
                        getInstance().getCallBack().payResult(BillingClient.BillingResponseCode.USER_CANCELED, null, null);
                        getInstance().setCallBack(null);
                    }

                    // 置空requestOrderId字段
                    requestOrderId = null;

                    // 关闭google界面
                    finishGooglePlayPaymentActivity();
                } else {
                    Log.i(TAG, "购买失败:"+billingResult.getResponseCode()+", google_debug_msg=" + billingResult.getDebugMessage());

                    if (getInstance().getCallBack() != null) {
                        // Any other failure passes the library's response code straight through to
                        // the caller.
                        getInstance().getCallBack().payResult(billingResult.getResponseCode(), null, null);
                        getInstance().setCallBack(null);
                    }

                    // 置空requestOrderId字段
                    requestOrderId = null;

                    // 关闭google界面
                    finishGooglePlayPaymentActivity();
                }
                break;
        }

    }
}
