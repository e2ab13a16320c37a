/*
 * Runs the client side of one payment channel, with subclasses supplying the channel id and the
 * actual billing step in callPay. makePayment checks login, collects game data through the bridge
 * callback wrapper, asks the payment server to create an order, saves it in LocalOrderStorage and
 * then calls callPay on the UI thread. Every channel result passes through the private
 * paymentCallback_* handlers, which update local storage, send tracking and then notify
 * globalPaymentCallback. getPaymentCheckTimer re-queries orders left in storage and can resend
 * them to the server. init must run first, because it sets the activity, hosts, storage and
 * callback that every other path uses.
 */
package com.misarel.gsp.android.payment;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.R;
import com.misarel.gsp.android.bridge.GspBridge;
import com.misarel.gsp.android.bridge.GspBridgeCallbackWrapper;
import com.misarel.gsp.android.bridge.ProgressUtil;
import com.misarel.gsp.android.config.GspResConfig;
import com.misarel.gsp.android.config.PaymentDynamicConfigManager;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.exception.GspErrorCode;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.utils.ContextUtils;
import com.misarel.gsp.android.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Subclasses must implement getChannelId and callPay; every other hook below has a default that
 * does nothing, returns null, or follows isPaymentPaySendFromFrontEnd.
 */
public abstract class PaymentChannel {
  private static final String TAG = "PaymentChannel";

  protected Activity activity;
  protected GspBridge bridge;

  /**
   * These are read once in init; paymentHost is used for order init, pay, check, cancel and
   * tracking requests, and logCenterHost only by sendLogcenterTrack.
   */
  protected String paymentHost, paymentHost_http, logCenterHost;
  /**
   * Holds orders from init until a final result, keyed by order id, so the check timer can retry
   * them after a crash or a lost callback.
   */
  protected LocalOrderStorage localOrderStorage;
  /**
   * Receives only user-started results; auto-supply results are kept from it, except successes,
   * which always reach it. makePayment casts it to GspBridgeCallbackWrapper, so it must be of that
   * type.
   */
  protected PaymentCallback globalPaymentCallback;

  /**
   * The callback interface of payment status event.
   */
  public interface PaymentCallback {

    /**
     * When the payment is successful.
     */
    public void onPaySuccess(String transactionId, String extend);

    /**
     * When the payment is failure of anything excluding cancel.
     *
     * @param code     the error code
     * @param extend   the order id of the transaction
     * @param errorMsg the error message for debug
     */
    public void onPayFailure(GspErrorCode code, String extend, String errorMsg);

    /**
     * When the payment canceled, which could take place in the step
     * of once payment initiated until the payment is completed in
     * success or failure.
     *
     * @param extend the order id of the transaction
     */
    public void onPayAbort(String extend);

    /**
     * When the payment state is pending, need check payment state until success or fail
     *
     * @param transaction the order id of the transaction
     */
    public void onPayPending(String transaction);
  }

  /**
   * 初始化渠道接口
   */
  public void init(Activity activity, GspBridge bridge, PaymentCallback callback) {


    this.activity = activity;
    this.bridge = bridge;
    this.globalPaymentCallback = callback;
    // getChannelId is called here before init finishes, so subclasses must be able to answer it
    // without any state that init sets.
    this.localOrderStorage = new LocalOrderStorage(activity, getChannelId());
    this.paymentHost = GspResConfig.getPaymentHost(activity);
    this.paymentHost_http = GspResConfig.getPaymentHost_http(activity);
    this.logCenterHost = GspResConfig.getLogCenterHost(activity);
  }

  /**
   * The request runs in a background task, and any exception is only logged, so a tracking failure
   * never changes the payment outcome.
   */
  protected void sendPaymentTrack(final String params) {
    ContextUtils.executeTask(new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params1) {
        try {
          GspPaymentSdk.getInstance().sendDcTrack(paymentHost, params);
        } catch (Exception e) {
          Log.e(TAG, "Unable to send payment track to ", e);
        }
        return null;
      }
    }, new Void[0]);
  }

  /**
   * Works like sendPaymentTrack, but sends free text with a tag to the log center host.
   */
  protected void sendLogcenterTrack(final String content, final String tag) {
    ContextUtils.executeTask(new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params1) {
        try {
          GspPaymentSdk.getInstance().sendLogcenterTrack(logCenterHost, content, tag);
        } catch (Exception e) {
          Log.e(TAG, "Unable to send logcenter track to ", e);
        }
        return null;
      }
    }, new Void[0]);
  }

  public abstract int getChannelId();

  /**
   * A missing value is logged as a configuration error but still returned, so callers must handle
   * null or empty strings themselves.
   */
  public static String getProductInfo(int channelId, String productKey, String key) {
    String v = PaymentDynamicConfigManager.getInstance().getProductInfo(channelId, productKey, key);
    if (TextUtils.isEmpty(v)) {
      Log.e(TAG, String.format("Config error: Unable to find '%s' for product '%s' in channel %d",
          key, productKey, channelId));
    }
    return v;
  }

  public static String getProductPrice(int channelId, String productKey) {
    return getProductInfo(channelId, productKey, "price");
  }

  public static String getProductName(int channelId, String productKey) {
    return getProductInfo(channelId, productKey, "name");
  }

  public static String getProductCurrency(int channelId, String productKey) {
    return getProductInfo(channelId, productKey, "currency");
  }

  /**
   * Returns 0 when count is missing or not an integer; for example "3" gives 3, while "3.5" is
   * logged and gives 0.
   */
  public static int getProductCount(int channelId, String productKey) {
    String v = getProductInfo(channelId, productKey, "count");
    if (!TextUtils.isEmpty(v)) {
      try {
        return Integer.parseInt(v);
      } catch (Exception e) {
        Log.e(TAG, String.format(
            "Config error for 'count' for product '%s' in channel %d, must be integer", productKey,
            channelId), e);
        return 0;
      }
    }
    return 0;
  }

  public String getProductInfo(String productKey, String key) {
    return getProductInfo(getChannelId(), productKey, key);
  }

  /**
   * Hook for channels that fetch price and currency elsewhere; makePaymentWithGameData reads both
   * through it, and by default it uses the dynamic config.
   */
  public String getRemoteProductInfo(String productKey, String key) {
    return getProductInfo(productKey, key);
  }

  /**
   * When true, the client itself reports a success to the payment server. This changes success
   * routing in makePaymentWithGameData, stops pending orders from being stored, and turns on repay
   * requests.
   */
  protected boolean isPaymentPaySendFromFrontEnd() {
    return false;
  }

  /**
   * The error code decides what happens to the stored order. A server pay error keeps it as a
   * server issue, and game server, duplicate or check errors keep it as a supplier issue after
   * dealPaymentCallback. Any other code drops it. With an empty extend, storage is not touched.
   */
  private void paymentCallback_onPayFailure(GspErrorCode code, String extend, String msg,
      boolean isAutoSupplyOrder) {
    String userId = GspMetaHive.getInstance().getGameUserId();

    if (!TextUtils.isEmpty(extend)) {
      switch (code) {
        case TRANSACTION_GSP_PAYMENT_SERVER_PAY_ERROR:
          localOrderStorage.updateState(extend, OrderInitInfo.STATE_GSP_PAYMENT_SREVER_ISSUE);
          break;
        case TRANSACTION_GAME_SERVER_ERROR:
        case TRANSACTION_DUPLICATED_ORDER:
        case TRANSACTION_GSP_PAYMENT_SERVER_CHECK_ERROR:
          dealPaymentCallback(extend);
          localOrderStorage.updateState(extend, OrderInitInfo.STATE_SUPPLIER_ISSUE);
          break;
        default:
          localOrderStorage.remove(extend);
          break;
      }
    }

    // The message is URL-encoded because it is appended to a query-string payload; the code is
    // appended by its enum name.
    sendPaymentTrack(
        "channel=" + getChannelId() + "&user=" + userId + "&result=failed" + "&ecode=" + code +
            "&emsg=" + StringUtils.urlEnocdeUtf8(msg));
    sendLogcenterTrack(
        "paymentCallback onPayFailure orderId:" + extend + " errorCode:" + code + " errorMsg:" + msg,
        "callback");
    if (!isAutoSupplyOrder) {
      globalPaymentCallback.onPayFailure(code, extend, msg);
    }
  }

  /**
   * payStatus must be non-null since equals is called on it; values other than success, abort and
   * pending are only tracked.
   */
  private void paymentCallback_onPayStatus(final String extend, String appParameter, String payStatus,
      boolean isAutoSupplyOrder) {
    String userId = GspMetaHive.getInstance().getGameUserId();
    sendPaymentTrack("channel=" + getChannelId() + "&user=" + userId + "&result=" + payStatus);
    sendLogcenterTrack("paymentCallback onPayStatus payment callback orderId : " + extend +
            " payStatus : " + payStatus,
        "callback");

    if (payStatus.equals("success")) {
      // The order is removed before the consume step and the notification, so the timer will not
      // report the same success again.
      localOrderStorage.remove(extend);

      dealPaymentCallback(extend);

      if (!isAutoSupplyOrder) {
        globalPaymentCallback.onPaySuccess(extend, appParameter);
      }
    } else if (payStatus.equals("abort")) {
      if (!TextUtils.isEmpty(extend)) {
        localOrderStorage.remove(extend);

        // The cancel request runs in the background, and failures are only logged; because the
        // order was already removed locally, it is never retried.
        ContextUtils.executeTask(new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... params1) {
            try {
              GspPaymentSdk.getInstance()
                  .sendPaymentCancelRequest(paymentHost, getChannelId(), extend);
            } catch (IOException e) {
              Log.e(TAG, "Unable to send payment cancel request from https server", e);
            }
            return null;
          }
        }, new Void[0]);
      }
      if (!isAutoSupplyOrder) {
        globalPaymentCallback.onPayAbort(extend);
      }
    } else if (payStatus.equals("pending")) {
      // Pending orders are stored only for channels whose server confirms payment, so the
      // supplement check can poll them later.
      if (!isPaymentPaySendFromFrontEnd()) {
        localOrderStorage.updateState(extend, OrderInitInfo.STATE_PENDING);
      }
      if (!isAutoSupplyOrder) {
        globalPaymentCallback.onPayPending(extend);
      }
    }
  }

  /**
   * Always passes false, so success reaches globalPaymentCallback even when it comes from the
   * repay or supplement check paths.
   */
  private void paymentCallback_onPaySuccess(String extend, String appParameter) {
    paymentCallback_onPayStatus(extend, appParameter, "success", false);
  }

  private void paymentCallback_onPayAbort(String extend, boolean isAutoSupplyOrder) {
    paymentCallback_onPayStatus(extend, null, "abort", isAutoSupplyOrder);
  }

  private void paymentCallback_onPayPending(String extend, boolean isAutoSupplyOrder) {
    paymentCallback_onPayStatus(extend, null, "pending", isAutoSupplyOrder);
  }

  /**
   * Timeout entries are cleared on every run, even without a user. With no user id, the server
   * checks are skipped. If the supplement check throws, the repay request is skipped for this run.
   */
  public Runnable getPaymentCheckTimer() {
    return new Runnable() {
      @Override
      public void run() {
        localOrderStorage.clearTimeoutMessages();

        String token = GspMetaHive.getInstance().getGameUserId();
        if (TextUtils.isEmpty(token)) {
          // dont check payment request while the user id is empty
          return;
        }

        try {
          sendPaymentSupplementCheckRequest();
        } catch (Exception e) {
          Log.e(TAG, "Unable to check payment status", e);
          return;
        }

        try {
          sendRepayRequest();
        } catch (Exception e) {
          Log.e(TAG, "Unable to send repay request", e);
        }
      }
    };
  }

  /**
   * Called on the UI thread after the order was created and stored locally; the channel must
   * report each outcome through the given callback.
   */
  protected abstract void callPay(final AppOrderId aid, final PaymentCallback callback,
      String productId, String extend, Map<Integer, String> gameData);

  protected AppOrderId sendPaymentInitRequest(String productKey, String price, String currency,
      String extend, Map<Integer, String> gameData) throws IOException, GspException {
    // Current epoch milliseconds, sent as a per-request random value.
    String random = String.valueOf(new Date().getTime());

    Map<String, String> params = new HashMap<String, String>(20);

    params.put("random", random);
    params.put("product_id", productKey);
    // String.valueOf turns a null price or currency into the text "null" rather than leaving the
    // key out.
    params.put("price", String.valueOf(price));
    params.put("currency",
        String.valueOf(currency));

    params.put("client", "Android");
    params.put("client_version",
        GspMetaInfo.getInstance().getApkVersion());
    params.put("client_detail",
        GspMetaInfo.getInstance().getPackageName());
    params.put("locale",
        GspMetaInfo.getInstance().getCountry());

    params.put("language",
        GspMetaInfo.getInstance().getLanguage());
    params.put("platform",
        GspDcAgent.getInstance().getPlatform());

    params.put("server_id",
        GspMetaHive.getInstance().getGameServerId());
    params.put("zone_id",
        GspMetaHive.getInstance().getGameZoneId());
    params.put("dcsession_id",
        GspMetaInfo.getInstance().getSessionUuid());
    // Key 12 holds the level, which makePayment always asks for; it is null if the collected data
    // did not line up with the requested indexes.
    params.put("level", gameData.get(12));
    params.put("udid",
        GspMetaInfo.getInstance().getUdid());

    // Subclass parameters are added after the standard ones and can override them, while a
    // non-empty extend is put last and overrides both.
    Map<String, String> additionalParams = getAdditionalParametersToInitRequest();
    if (additionalParams != null) {
      params.putAll(additionalParams);
    }

    if (!TextUtils.isEmpty(extend)) {
      params.put("extend", extend);
    }

    // 发送请求
    String result = null;
    try {
      result = GspPaymentSdk.getInstance()
          .sendPaymentInitRequest(paymentHost, getChannelId(), params);
    } catch (IOException e) {
      Log.d(TAG, "can't init order from https server");
      // Rethrown so that makePaymentWithGameData reports TRANSACTION_INIT_FAILURE and saves no
      // order.
      throw e;
    }

    sendLogcenterTrack("init order return : " + result, "init");

    return AppOrderId.fromJson(result);
  }

  /**
   * The check runs inside a progress dialog started from the UI thread. A parse failure is
   * reported as a check error, which keeps the order as a supplier issue. Any other exception is
   * reported as a pay error, which keeps it as a server issue.
   */
  protected void checkPaymentStatusForMakePayment(final String orderId) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        ProgressUtil.showAsync(activity, R.string.title_payment_check, R.string.body_payment_check,
            new Runnable() {
              @Override
              public void run() {
                OrderStatus status = null;
                try {
                  status = sendPaymentCheckRequestForMakePayment(orderId);
                } catch (ParseException e) {
                  Log.e(TAG, "Unable to check payment status, " + e.getMessage(), e);
                  paymentCallback_onPayFailure(
                      GspErrorCode.TRANSACTION_GSP_PAYMENT_SERVER_CHECK_ERROR, orderId,
                      "Parse payment server return error", false);
                  return;
                } catch (Exception e) {  // also with IOError
                  Log.e(TAG, "Unable to check payment status, " + e.getMessage(), e);
                  paymentCallback_onPayFailure(
                      GspErrorCode.TRANSACTION_GSP_PAYMENT_SERVER_PAY_ERROR, orderId,
                      "Connect payment server error", false);
                  return;
                }

                switch (status) {
                  case CHARGE_BACK:
                  case CANCELLED:
                    paymentCallback_onPayAbort(orderId, false);
                    break;
                  case SUCCESS:
                    paymentCallback_onPaySuccess(orderId, null);
                    break;
                  // INIT means the server has not confirmed the charge yet, so it is reported as
                  // pending rather than as a failure.
                  case INIT:
                    paymentCallback_onPayPending(orderId, false);
                    break;
                  case GAME_SERVER_FAILURE:
                    paymentCallback_onPayFailure(GspErrorCode.TRANSACTION_GAME_SERVER_ERROR,
                        orderId, "Game server error", false);
                    break;
                  case FRAUD:
                    paymentCallback_onPayFailure(GspErrorCode.TRANSACTION_VERIFY_FAILURE, orderId,
                        "Fraud order", false);
                    break;
                  case NO_ORDER:
                    paymentCallback_onPayFailure(GspErrorCode.TRANSACTION_NO_ORDER, orderId,
                        "No such order", false);
                    break;
                  case UNKNOWN:
                    paymentCallback_onPayFailure(GspErrorCode.TRANSACTION_UNKNOWN, orderId,
                        "Unknown State", false);
                    break;
                  default:
                    break;
                }
              }
            });
      }
    });
  }

  /**
   * Bits are tested in a fixed order, so the first match wins: "0" gives INIT, "5" gives
   * CHARGE_BACK through bit 4, "11" gives SUCCESS because 3 is tested before 8, "9" gives
   * GAME_SERVER_FAILURE, "24" gives FRAUD and "2" gives UNKNOWN. Non-numeric input throws
   * NumberFormatException.
   */
  static OrderStatus paymentResultFromString(String value) {
    int state = Integer.parseInt(value);
    if (state == 0) {
      return OrderStatus.INIT;
    } else if ((state & 4) == 4) {
      return OrderStatus.CHARGE_BACK;
    } else if ((state & 3) == 3) {
      return OrderStatus.SUCCESS;
    } else if ((state & 1) == 1) {
      return OrderStatus.GAME_SERVER_FAILURE;
    } else if ((state & 8) == 8) {
      return OrderStatus.FRAUD;
    } else if ((state & 16) == 16) {
      return OrderStatus.CANCELLED;
    }
    return OrderStatus.UNKNOWN;
  }

  /**
   * Only the first returned order is read; an empty list and a non-success result both become
   * NO_ORDER.
   */
  protected OrderStatus sendPaymentCheckRequestForMakePayment(String transactionId)
      throws IOException, ParseException {
    // 发送请求
    String result = null;
    try {
      result = GspPaymentSdk.getInstance().sendPaymentCheckRequest(paymentHost, transactionId);
    } catch (IOException e) {
      Log.d(TAG, "can't check order from https server");
      throw e;
    }

    JSONParser parser = new JSONParser();
    JSONObject object = (JSONObject) parser.parse(result);
    if ("success".equals(object.get("result"))) {
      // success
      JSONArray orders = (JSONArray) object.get("orders");
      if (orders.size() > 0) {
        JSONObject order = (JSONObject) orders.get(0);
        return paymentResultFromString((String) order.get("state"));
      }
      return OrderStatus.NO_ORDER;
    } else {
      // fail to query
      Log.e(TAG, "Unable to get order '" + transactionId + "' status:" + String.valueOf(
          object.get("message")));
      return OrderStatus.NO_ORDER;
    }
  }

  /**
   * Returns the parsed PaymentResult, which the overload below treats as a request failure when it
   * is null.
   */
  protected PaymentResult sendPaymentRequestToGspPaymentServer(Map<String, String> params)
      throws IOException, ParseException {
    String result = null;
    try {
      result =
          GspPaymentSdk.getInstance().sendPaymentPayRequest(paymentHost, getChannelId(), params);
    } catch (IOException e) {
      Log.d(TAG, "can't pay from https server");
      throw e;
    }
    Log.d(TAG, "result from payment server:" + result);

    sendLogcenterTrack("result from payment server:" + result, "callback");
    return PaymentResult.fromJSON(result);
  }

  /**
   * orderId may be null, as in the repay path; it is used only for failures not tied to an order
   * in the result. Any exception, including a parse error, becomes one pay-error failure.
   */
  protected void sendPaymentRequestToGspPaymentServer(final PaymentCallback callback,
      String orderId, Map<String, String> params) {
    try {
      PaymentResult result = sendPaymentRequestToGspPaymentServer(params);
      if (result == null) {
        // unable to request
        callback.onPayFailure(GspErrorCode.TRANSACTION_GSP_PAYMENT_SERVER_PAY_ERROR, orderId,
            "Unable to request from payment server");
        return;
      }

      // A failure code for the whole request ends processing with a single failure for orderId,
      // before any per-order result is read.
      GspErrorCode code = ResultCode.errorCodeFromResultCode(result.getExtractResult());
      if (code != GspErrorCode.SUCCESS) {
        callback.onPayFailure(code, orderId, result.getResultMessage());
        return;
      }

      int resultNum = 0;
      if (result.getResults() != null) {
        for (OrderResult r : result.getResults()) {
          String resultOrderId = r.getOrderId();
          if (resultOrderId != null) {
            ++resultNum;
            code = ResultCode.errorCodeFromResultCode(r.getResultType());
            if (code != GspErrorCode.SUCCESS) {
              callback.onPayFailure(code, resultOrderId, r.getMessage());
            } else {
              // Only SUCCESS, FRAUD and CANCELLED are handled; every other state, including
              // pending ones, is reported as TRANSACTION_UNKNOWN.
              switch (r.getState()) {
                case SUCCESS:
                  callback.onPaySuccess(resultOrderId, null);
                  break;
                case FRAUD:
                  callback.onPayFailure(GspErrorCode.TRANSACTION_CONSUMER_FAILURE, resultOrderId,
                      "Fraud order");
                  break;
                case CANCELLED:
                  callback.onPayAbort(resultOrderId);
                  break;
                default:
                  callback.onPayFailure(GspErrorCode.TRANSACTION_UNKNOWN, resultOrderId,
                      "Unknown return state: " + r.getState());
              }
            }
          }
        }
      }

      // resultNum counts every result that has an order id, failed ones included, so this fallback
      // fires only when none had an id.
      if (resultNum == 0) {
        // result with no order.
        callback.onPayFailure(GspErrorCode.TRANSACTION_UNKNOWN, orderId, result.getResultMessage());
      }
    } catch (Exception e) {// also with IOError
      sendLogcenterTrack(
          "Unable to request from payment server ,exception:" + e.getMessage(), "callback ");
      callback.onPayFailure(GspErrorCode.TRANSACTION_GSP_PAYMENT_SERVER_PAY_ERROR, orderId,
          "Unable to request from payment server");
    }
  }

  /**
   * Extra per-product data saved with the order in local storage; null by default.
   */
  protected Map<String, String> getProductExtendParametersToLocalOrderStorage(String productKey,
      String extend) {
    return null;
  }

  /**
   * Game data indexes the channel needs from the bridge; makePayment adds level index 12 when it
   * is missing.
   */
  protected int[] getGameDataIndexForChannel() {
    return null;
  }

  /**
   * Builds the pay request for resending stored orders; returning null or an empty map means no
   * repay request is sent.
   */
  protected Map<String, String> constructRepayRequestParameters(Map<String, OrderInitInfo> orders) {
    return null;
  }

  protected boolean needSendRepayRequest() {
    return isPaymentPaySendFromFrontEnd();
  }

  /**
   * Stored orders are filtered by canResendPaymentProcess against the current session id, then
   * handed to the subclass to build the request parameters.
   */
  protected void sendRepayRequest() throws IOException, ParseException {
    if (!needSendRepayRequest()) {
      return;
    }

    Map<String, OrderInitInfo> allOrders = localOrderStorage.getAll();
    Log.i(TAG, "localStorage补单请求，size=" + allOrders.size() + allOrders.values());

    // 使用本地订单存储时，没有本地订单就不补单
    if (isUseLocalOrderStorage() && (allOrders == null || allOrders.size() == 0)) {
      return;
    }

    Map<String, OrderInitInfo> validOrders = new HashMap<String, OrderInitInfo>(allOrders.size());
    for (Map.Entry<String, OrderInitInfo> entry : allOrders.entrySet()) {
      if (entry.getValue().canResendPaymentProcess(GspMetaInfo.getInstance().getSessionUuid())) {
        validOrders.put(entry.getKey(), entry.getValue());
      }
    }

    Map<String, String> requestParams = constructRepayRequestParameters(validOrders);
    if (requestParams != null && requestParams.size() > 0) {
      Log.i(TAG, "发送补单, params=" + validOrders.size() + ", reqParams=" + requestParams.size());
      // Repay results are handled as auto-supply, so failures and pendings do not reach the global
      // callback, and aborts only drop the local order.
      sendPaymentRequestToGspPaymentServer(new PaymentCallback() {
        @Override
        public void onPaySuccess(String transaction, String extend) {
          paymentCallback_onPaySuccess(transaction, extend);
        }

        @Override
        public void onPayFailure(GspErrorCode code, String extend, String errorMsg) {
          paymentCallback_onPayFailure(code, extend, errorMsg, true);
        }

        @Override
        public void onPayAbort(String extend) {
          // 只在本地删除订单，不向服务器发cancel。
          localOrderStorage.remove(extend);
        }

        @Override
        public void onPayPending(String extend) {
          paymentCallback_onPayPending(extend, true);
        }
      }, null, requestParams);
    }
  }

  public String getProductInfoApi() {
    return null;
  }

  public Map<String, String> getAdditionalParametersToInitRequest() {
    // 向服务器发送init时使用，非必备，可选参数，默认返回NULL
    return null;
  }

  /**
   * 处理支付结果
   */
  public int dealPayment(String cartItemId, String comsumeCode, boolean isForNewApiImlement) {
    // 默认处理代码，没有处理任何信息
    return 0;
  }

  /**
   * Hook run after a success, and for some failure codes, before the order is finalised; empty by
   * default.
   */
  protected void dealPaymentCallback(String cartItemId) {
  }

  public String getPurchases(String cartItemId) {
    return "";
  }

  /**
   * When false, sendRepayRequest no longer stops early if local storage is empty.
   */
  public boolean isUseLocalOrderStorage() {
    return true;
  }

  /**
   * Orders that pass canResendSuppliment are joined with commas, so orders A and B send "A,B" in
   * one check request. State 3 runs the full success flow, 0 and 1 stay stored for the next run,
   * and any other state drops the order silently.
   */
  protected void sendPaymentSupplementCheckRequest() throws IOException, ParseException {
    Map<String, OrderInitInfo> allOrders = localOrderStorage.getAll();

    if (allOrders == null || allOrders.size() == 0) {
      return;
    }

    // The capacity is only an estimate of 16 characters per order id; the builder grows if ids are
    // longer.
    StringBuilder buffer = new StringBuilder(allOrders.size() * 16);
    for (Map.Entry<String, OrderInitInfo> entry : allOrders.entrySet()) {
      if (entry.getValue().canResendSuppliment()) {
        if (buffer.length() > 0) {
          buffer.append(',');
        }
        buffer.append(entry.getKey());
      }
    }

    if (buffer.length() <= 0) {
      return;
    }

    // 发送请求
    String result = null;
    try {
      result = GspPaymentSdk.getInstance().sendPaymentCheckRequest(paymentHost, buffer.toString());
    } catch (IOException e) {
      Log.e(TAG, "can't supplement check from https server");
      throw e;
    }

    JSONParser parser = new JSONParser();
    JSONObject object = (JSONObject) parser.parse(result);
    if ("success".equals(object.get("result"))) {
      // success
      JSONArray orders = (JSONArray) object.get("orders");

      List<String> removeOrders = new ArrayList<String>(orders.size());
      for (JSONObject order : (List<JSONObject>) orders) {
        // A missing or non-numeric state throws here and aborts the whole check, leaving every
        // stored order untouched.
        int retState = Integer.parseInt((String) order.get("state"));
        String orderId = (String) order.get("order_id");
        if (TextUtils.isEmpty(orderId)) {
          continue;
        }

        if (retState == 3) {
          paymentCallback_onPaySuccess(orderId, null);
        } else if (retState != 0 && retState != 1) {
          removeOrders.add(orderId);
        }
      }

      if (removeOrders.size() > 0) {
        localOrderStorage.remove(removeOrders);
      }
    } else {
      // fail to query
      Log.e(TAG, "Unable to get orders status:" + String.valueOf(object.get("message")));
    }
  }

  /**
   * A non-empty game user id is the only readiness test.
   */
  public boolean isPayReady() {
    String userToken = GspMetaHive.getInstance().getGameUserId();
    return !TextUtils.isEmpty(userToken);
  }

  public void makePayment(final String productId, final String extend) {
    // 检查登录状态
    if (!isPayReady()) {
      globalPaymentCallback.onPayFailure(GspErrorCode.TRANSACTION_NEED_LOGIN, null,
          "Not ready for payment init");
      return;
    }

    // The level index is forced into the request: {3,5} becomes {3,5,12}, {12,3} stays as it is,
    // and null or empty becomes {12}.
    int[] sdkIndex = getGameDataIndexForChannel();


    if (sdkIndex != null && sdkIndex.length > 0) {
      boolean found = false;
      for (int i = 0; i < sdkIndex.length; ++i) {
        if (sdkIndex[i] == 12) {
          found = true;
          break;
        }
      }

      if (!found) {
        int[] withLevel = new int[sdkIndex.length + 1];
        System.arraycopy(sdkIndex, 0, withLevel, 0, sdkIndex.length);
        withLevel[sdkIndex.length] = 12; // level
        sdkIndex = withLevel;
      }
    } else {
      sdkIndex = new int[] { 12 };
    }

    // dataIndex keeps the final array for the inner callback, since sdkIndex is reassigned above.
    final int[] dataIndex = sdkIndex;
    ((GspBridgeCallbackWrapper) globalPaymentCallback).getData(sdkIndex,
        new GspBridgeCallbackWrapper.DataCollectCallback() {
          @Override
          public void onDataCollect(String[] data) {
            final Map<Integer, String> gameData = new HashMap<Integer, String>(data.length);
            // The returned values are mapped to indexes by position only when both lengths match;
            // otherwise gameData stays empty and the init request sends a null level.
            if (dataIndex.length == data.length) {
              for (int i = 0; i < data.length; ++i) {
                gameData.put(dataIndex[i], data[i]);
              }
            }

            Log.i(TAG, "----start makePaymentWithGameData runOnUiThread");
            // The progress dialog must be shown from the UI thread; the order init then runs
            // inside ProgressUtil.showAsync.
            activity.runOnUiThread(new Runnable() {
              @Override
              public void run() {
                ProgressUtil.showAsync(activity, R.string.title_payment_init,
                    R.string.body_payment_init, new Runnable() {
                      @Override
                      public void run() {
                        Log.i(TAG, "----- in makePaymentWithGameData run");
                        makePaymentWithGameData(productId, extend, gameData);
                      }
                    });
              }
            });
          }
        });
  }

  /**
   * Order init, local save and callPay must happen in this order, so that every billed order is
   * already in storage for the check timer. Any exception before callPay becomes
   * TRANSACTION_INIT_FAILURE.
   */
  protected void makePaymentWithGameData(final String productId, final String extend,
      final Map<Integer, String> gameData) {
    try {
      Log.i(TAG, "----start sendPaymentInitRequest productId=" + productId);
      getChannelId();
      // 请求创建订单
      final AppOrderId appOrder =
          sendPaymentInitRequest(productId, getRemoteProductInfo(productId, "price"),
              getRemoteProductInfo(productId, "currency"), extend, gameData);

      // 本地保存订单
      localOrderStorage.add(appOrder.getOrderId(), // orderId
          GspMetaInfo.getInstance().getSessionUuid(), // sessionId
          productId, // appProductId
          extend, // appExtend
          getProductExtendParametersToLocalOrderStorage(productId,
              extend)); // extendPaymentParameters

      // 初始化后，开始计费
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The wrapper routes every channel result through the private handlers, so storage and
          // tracking are updated before the global callback is told.
          callPay(appOrder, new PaymentCallback() {
            @Override
            public void onPaySuccess(String transaction, String extend) {

              if (isPaymentPaySendFromFrontEnd()) {
                // 通知服务器
                paymentCallback_onPaySuccess(transaction, extend);
              } else {
                // When the server confirms payment, a client-side success is checked with the
                // payment server before it is reported.
                checkPaymentStatusForMakePayment(transaction);
              }
            }

            @Override
            public void onPayFailure(GspErrorCode code, String extend, String errorMsg) {
              paymentCallback_onPayFailure(code, extend, errorMsg, false);
            }

            @Override
            public void onPayAbort(String extend) {
              paymentCallback_onPayAbort(extend, false);
            }

            @Override
            public void onPayPending(String extend) {
              paymentCallback_onPayPending(extend, false);
            }
          }, productId, extend, gameData);
        }
      });
    } catch (Exception e) {
      // The extend is null here, so the failure handler leaves local storage alone and only tracks
      // and notifies.
      paymentCallback_onPayFailure(GspErrorCode.TRANSACTION_INIT_FAILURE, null, e.getMessage(),
          false);
    }
  }
}
