package com.misarel.gsp.android.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.misarel.android.BaseActivity;
import com.misarel.gsp.android.CloverGspBridgeCallback;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.TestEnvironment;
import com.misarel.hellolua.aps.APSManager;
import com.misarel.testutil.CallRecorder;
import com.misarel.testutil.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayPaymentTest {
    /** The game screen, whose GL thread is the main looper here. */
    public static class Game extends BaseActivity {
    }

    private LocalServer server;
    private ActivityController<Game> screen;
    private Game game;
    private GooglePlayPaymentDelegate delegate;
    private final CallRecorder callback = new CallRecorder();

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        server.answer("/restapi.php", 200, "ok");
        server.answer("/userpayment/v2/heglobal/53/1/cancel/1001/u1", 200, "ok");
        PlayStore.clear();
        PlayStore.offer("{\"productId\":\"coin_100\",\"type\":\"inapp\",\"title\":\"100 coins\",\"description\":\"A bag\","
                + "\"oneTimePurchaseOfferDetails\":{\"formattedPrice\":\"$0.99\",\"priceAmountMicros\":990000,\"priceCurrencyCode\":\"USD\"}}");
        PlayStore.offer("{\"productId\":\"month_card\",\"type\":\"subs\",\"title\":\"Month card\",\"description\":\"30 days\"}");
        GspEnvironment env = TestEnvironment.fresh();
        screen = Robolectric.buildActivity(Game.class).setup();
        game = screen.get();
        env.changeGameUserId("u1", "Ann");
        env.getBridge().registerCallback(game, CloverGspBridgeCallback.getInstance());
        // Lua registers the channel's delegate by class name.
        assertTrue(APSManager.getInstance().registerPayment(53, GooglePlayPaymentDelegate.class.getName()));
        delegate = (GooglePlayPaymentDelegate) APSManager.getInstance().getPaymentDelegate(53);
        until(() -> env.getBridge().productsInfos(53) != null);
    }

    @After
    public void tearDown() {
        // In the background the bridge's supplement checker stops.
        screen.pause().stop();
        server.close();
    }

    @Test
    public void unpaidPurchaseIsCancelled() throws Exception {
        delegate.googleplayBuy("A1", "coin_100", callback);
        GoogleplayPayActivity page = openPayPage("A1");

        until(() -> !callback.calls.isEmpty());
        assertEquals(List.of("onCancel"), callback.calls);
        assertTrue(page.isFinishing());
        until(() -> server.requests.stream().anyMatch(r -> r.uri.contains("/cancel/1001/u1?order_id=A1")));
    }

    @Test
    public void paidPurchaseIsReportedWithItsEvents() throws Exception {
        delegate.googleplayBuy("A2", "coin_100", callback);
        openPayPage("A2");
        String json = "{\"orderId\":\"GPA.2\",\"productId\":\"coin_100\",\"purchaseToken\":\"tok-2\",\"purchaseState\":0,"
                + "\"obfuscatedProfileId\":\"A2\"}";
        Sdk.getInstance().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                List.of(new Purchase(json, "sig-2")));

        until(() -> !callback.calls.isEmpty());
        assertEquals(List.of("onSuccess"), callback.calls);
        JSONObject result = new JSONObject((String) callback.data);
        assertEquals(json, result.getString("purchaseOriginJson"));
        assertEquals("GPA.2", result.getJSONObject("purchaseData").getString("orderId"));
        assertEquals("sig-2", result.getString("dataSignature"));
        assertEquals("A2", result.getString("orderIds"));
        assertEquals("fb_mobile_purchase {_valueToSum=0.99, fb_currency=USD, fb_description=coin_100, fb_orderId=A2, fb_uid=u1}",
                ShadowLog.getLogsForTag("AppEventsLogger").get(0).msg);
        assertEquals("event pv3w1m orderId=A2 revenue=0.99 USD", ShadowLog.getLogsForTag("Adjust").get(0).msg);
    }

    @Test
    public void badPurchasesAreErrors() throws Exception {
        delegate.googleplayBuy("A3", "", callback);
        assertEquals(List.of("onError 3 productId is null or empty!!!"), callback.calls);

        // The store does not offer this product, so no purchase flow starts.
        delegate.googleplayBuy("A4", "gem_5", callback);
        openPayPage("A4");
        until(() -> callback.calls.size() == 2);
        assertEquals("onError 102 orderId:A4, Invalid arguments provided to the API", callback.calls.get(1));
    }

    @Test
    public void catalogueOwnedPurchasesAndConsume() throws Exception {
        CallRecorder catalogue = new CallRecorder();
        delegate.getGoogleplayProductsInfos(catalogue);
        until(() -> !catalogue.calls.isEmpty());
        JSONObject products = new JSONObject((String) catalogue.data);
        assertEquals("$0.99", products.getJSONArray("inapp").getJSONObject(0).getString("price"));
        assertEquals(0, products.getJSONArray("subs").length());

        PlayStore.own(new Purchase("{\"productId\":\"coin_100\",\"purchaseToken\":\"tok-b1\",\"purchaseState\":0,"
                + "\"obfuscatedProfileId\":\"B1\"}", "sig-b1"));
        PlayStore.own(new Purchase("{\"productId\":\"coin_100\",\"purchaseToken\":\"tok-b2\",\"purchaseState\":0,"
                + "\"obfuscatedProfileId\":\"B2\"}", "sig-b2"));
        JSONArray owned = new JSONArray(delegate.getPurchases("inapp"));
        assertEquals(2, owned.length());
        assertEquals("sig-b1", owned.getJSONObject(0).getString("dataSignature"));
        assertEquals("B1", owned.getJSONObject(0).getString("orderIds"));

        CallRecorder consumed = new CallRecorder();
        delegate.consumePurchaseAsync("B1", "coin_100", consumed);
        assertEquals(List.of("onSuccess"), consumed.calls);
        delegate.consumePurchase("B2", "coin_100");
        until(() -> "[]".equals(delegate.getPurchases("inapp")));

        // An order that getPurchases never listed answers at once, from the game thread too.
        CallRecorder unknown = new CallRecorder();
        Thread gl = new Thread(() -> delegate.consumePurchaseAsync("Z9", "coin_100", unknown));
        gl.setDaemon(true);
        gl.start();
        gl.join(5000);
        assertEquals(List.of("onError 5 consume failed"), unknown.calls);
    }

    private GoogleplayPayActivity openPayPage(String orderId) throws InterruptedException {
        Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(orderId, started[0].getStringExtra("orderId"));
        return Robolectric.buildActivity(GoogleplayPayActivity.class, started[0]).create().get();
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
