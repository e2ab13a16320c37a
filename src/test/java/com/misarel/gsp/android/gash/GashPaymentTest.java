/*
 * Runs the Gash payment channel, id 16, end to end against a LocalServer. The delegate asks the
 * payment server to init an order, GashPayActivity opens the SDK web page, the page's script
 * bridge reports the transaction, and the order state is checked with the server before the
 * CallRecorder is told. Orders stay in LocalOrderStorage for channel 16 until they are resolved;
 * server state 0 leaves an order pending for the supplement checker, which one test runs by hand.
 * setUp reuses GooglePlayPaymentTest's Game as the game screen, signs in user u1, registers the
 * bridge callback and registers the delegate by class name.
 */
package com.misarel.gsp.android.gash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.misarel.gsp.android.CloverGspBridgeCallback;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.TestEnvironment;
import com.misarel.gsp.android.bridge.GspBridgeCallbackWrapper;
import com.misarel.gsp.android.googleplay.GooglePlayPaymentTest;
import com.misarel.gsp.android.payment.LocalOrderStorage;
import com.misarel.gsp.android.payment.OrderInitInfo;
import com.misarel.hellolua.aps.APSManager;
import com.misarel.testutil.CallRecorder;
import com.misarel.testutil.LocalServer;
import com.misarel.testutil.ShadowPostingWebView;
import com.nordaro.gpclientsdk.SdkActivity;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GashPaymentTest {
    /**
     * Path prefix of this channel on the payment server; the tests append an action plus the game
     * and user ids, e.g. PAY + "init/1001/u1".
     */
    private static final String PAY = "/userpayment/v2/heglobal/16/1/";

    private LocalServer server;
    private ActivityController<GooglePlayPaymentTest.Game> screen;
    private GooglePlayPaymentTest.Game game;
    private GashPaymentDelegate delegate;
    private final CallRecorder callback = new CallRecorder();

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // Answers the report and log endpoints and the cancel call, which the flows below send
        // besides init and check.
        server.answer("/restapi.php", 200, "ok");
        server.answer("/log", 200, "ok");
        server.answer(PAY + "cancel/1001/u1", 200, "ok");
        GspEnvironment env = TestEnvironment.fresh();
        screen = Robolectric.buildActivity(GooglePlayPaymentTest.Game.class).setup();
        game = screen.get();
        env.changeGameUserId("u1", "Ann");
        env.getBridge().registerCallback(game, CloverGspBridgeCallback.getInstance());
        // Registering by class name creates the delegate; the registry then hands it back by
        // channel id for direct calls.
        assertTrue(APSManager.getInstance().registerPayment(16, GashPaymentDelegate.class.getName()));
        delegate = (GashPaymentDelegate) APSManager.getInstance().getPaymentDelegate(16);
    }

    @After
    public void tearDown() {
        // In the background the bridge's supplement checker stops.
        screen.pause().stop();
        server.close();
    }

    @Test
    public void gashPageResultIsCheckedWithThePaymentServer() throws Exception {
        // Server state 3 counts as paid: onSuccess with the order id as data, and the order leaves
        // storage.
        ShadowPostingWebView page = buy("G1", "3", 1);

        assertEquals(List.of("onSuccess"), callback.calls);
        assertEquals("G1", callback.data);
        // The page is posted the token and COID form-encoded, so T1+/= becomes T1%2B%2F%3D.
        assertEquals("TOKEN=T1%2B%2F%3D&COID=C1", new String(page.lastPostData));
        // The init request has to carry the product and the extend value as form fields.
        LocalServer.Request init = server.requests.stream().filter(r -> r.uri.contains(PAY + "init/1001/u1")).findFirst().get();
        assertTrue(init.bodyText(), init.bodyText().contains("product_id=coin_100"));
        assertTrue(init.bodyText(), init.bodyText().contains("extend=heglobal"));
        assertTrue(orders().isEmpty());
    }

    @Test
    public void abortFailureAndClosedPageReachTheCallback() throws Exception {
        // The test expects server state 16 to end in onCancel plus a cancel request, state 1 to
        // give error 108 and keep G3 stored, and a page closed with RESULT_CANCELED to cancel G4
        // even at state 3.
        buy("G2", "16", 1);
        buy("G3", "1", 1);
        buy("G4", "3", Activity.RESULT_CANCELED);

        assertEquals(List.of("onCancel", "onError 108 orderId:G3, Game server error", "onCancel"), callback.calls);
        // The cancel request for G2 may arrive after the callback, so it is polled for rather than
        // asserted at once.
        until(() -> server.requests.stream().anyMatch(r -> r.uri.endsWith("cancel/1001/u1?order_id=G2")));
        // A failed order stays for the supplement checker.
        assertEquals(Set.of("G3"), orders());
    }

    @Test
    public void anUnreachableSecureServerFailsTheOrderWithoutPlainHttp() throws Exception {
        // A 503 from the secure check URL fails the order, and no request to a plain-http pay host
        // may follow.
        server.answer("https://pay.studio-intl.example/service/order/check", 503, "down");
        buy("G8", "3", 1);

        assertEquals(1, callback.calls.size());
        // Only the end of the message is asserted; the code ahead of it is left out.
        assertTrue(callback.calls.get(0), callback.calls.get(0).endsWith("orderId:G8, Connect payment server error"));
        assertTrue(server.requests.stream().noneMatch(r -> r.uri.startsWith("http://pay.")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void supplementCheckerReportsLateSuccessAndDropsOldOrders() throws Exception {
        // State 0 gives no callback; buy returns once each order is stored with local state 3.
        buy("G6", "0", 1);
        buy("G7", "0", 1);
        assertTrue(callback.calls.isEmpty());
        // A pending order stored eight days ago, as a later start of the game finds it.
        SharedPreferences stored = game.getSharedPreferences("init_orders_16", Context.MODE_PRIVATE);
        // Orders live as one JSON object, keyed by order id, under "orders" in the init_orders_16
        // preferences; G5 is added directly in that format.
        JSONObject all = (JSONObject) new JSONParser().parse(stored.getString("orders", null));
        // Eight days back puts G5 past the seven-day limit the checker applies.
        OrderInitInfo old = new OrderInitInfo(9, System.currentTimeMillis() - Duration.ofDays(8).toMillis(), "s0", "coin_100", "heglobal", null);
        old.setState(OrderInitInfo.STATE_PENDING);
        all.put("G5", old.toJSONObject());
        stored.edit().putString("orders", all.toJSONString()).commit();

        // The server now reports G6 at state 3 and G7 still at 0.
        server.answer("/service/order/check", 200, "{\"result\":\"success\",\"orders\":["
                + "{\"order_id\":\"G6\",\"state\":\"3\"},{\"order_id\":\"G7\",\"state\":\"0\"}]}");
        // The checker of the channel as the bridge builds it; the bridge runs it every 15 seconds.
        PaymentChannelForGash channel = new PaymentChannelForGash();
        channel.init(game, GspEnvironment.getInstance().getBridge(),
                new GspBridgeCallbackWrapper(CloverGspBridgeCallback.getInstance()));
        // Runs one check by hand instead of waiting for the bridge's 15 s period.
        channel.getPaymentCheckTimer().run();

        until(() -> !callback.calls.isEmpty());
        assertEquals(List.of("onSuccess"), callback.calls);
        assertEquals("G6", callback.data);
        // The open orders are asked about together; the order older than seven days is not.
        assertTrue(server.requests.stream().anyMatch(r -> r.uri.matches(".*/check\\?orderIds=(G6,G7|G7,G6)&userId=u1")));
        // G6 is removed once reported and G5 is dropped for its age, leaving only G7.
        assertEquals(Set.of("G7"), orders());
    }

    /** Buys coin_100 with the order the server makes; the Gash page ends with the result code given. */
    private ShadowPostingWebView buy(String orderId, String serverState, int pageResult) throws Exception {
        // Each buy sets the init and check answers again, so the server hands out this order id
        // with the given state; the token T1+/= exercises form encoding.
        server.answer(PAY + "init/1001/u1", 200,
                "{\"result\":\"success\",\"order_id\":\"" + orderId + "\",\"token\":\"T1+/=\",\"coid\":\"C1\"}");
        server.answer("/service/order/check", 200,
                "{\"result\":\"success\",\"orders\":[{\"order_id\":\"" + orderId + "\",\"state\":\"" + serverState + "\"}]}");
        // Calls made so far, so the wait at the end sees only this order's result.
        int before = callback.calls.size();
        delegate.gashBuy("", "coin_100", callback);

        Intent[] started = new Intent[1];
        // The Gash host of this order: the page that the last order's host started is passed over.
        until(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                && GashPayActivity.class.getName().equals(started[0].getComponent().getClassName()));
        // create is enough: the host starts the SDK page for a result there, and the test reads
        // that intent from its shadow.
        ActivityController<GashPayActivity> host = Robolectric.buildActivity(GashPayActivity.class, started[0]).create();
        Intent pageIntent = shadowOf(host.get()).getNextStartedActivityForResult().intent;
        ActivityController<SdkActivity> sdkPage = Robolectric.buildActivity(SdkActivity.class, pageIntent).setup();
        SdkActivity sdk = sdkPage.get();
        // The web view is the first child of the first view under the content frame; its shadow
        // records the posted data.
        ViewGroup layout = (ViewGroup) ((ViewGroup) sdk.findViewById(android.R.id.content)).getChildAt(0);
        ShadowPostingWebView page = Shadow.extract((WebView) layout.getChildAt(0));

        // The page reports its end through its script bridge.
        Object bridge = page.getJavascriptInterface("GPSDK");
        // The method is found by reflection and made accessible because the bridge object's class
        // may not be public; R1 comes back as RRN in the SDKRESULT extra.
        Method result = bridge.getClass().getMethod("onTransactionResult", String.class, String.class, String.class, String.class);
        result.setAccessible(true);
        result.invoke(bridge, "T1", "C1", "R1", "0000");
        assertTrue(sdk.isFinishing());
        assertTrue(shadowOf(sdk).getResultIntent().getStringExtra("SDKRESULT").contains("\"RRN\":\"R1\""));
        // The SDK page is torn down before its result reaches the host, as when the page closes.
        sdkPage.pause().stop().destroy();
        // The host gets the SDK page's result intent with the result code the caller chose.
        shadowOf(host.get()).receiveResult(pageIntent, pageResult, shadowOf(sdk).getResultIntent());

        // State 0 brings no callback, so the wait is for the order to be stored with local state
        // 3; any other state waits for one new call.
        if ("0".equals(serverState)) {
            until(() -> orders().contains(orderId) && new LocalOrderStorage(game, 16).getAll().get(orderId).getState() == 3);
        } else {
            until(() -> callback.calls.size() > before);
        }
        return page;
    }

    private Set<String> orders() {
        return new LocalOrderStorage(game, 16).getAll().keySet();
    }

    /**
     * Up to 2000 rounds, each idling the main looper so posted callbacks run and then sleeping 10
     * ms, so about 20 s of sleep before failing.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000; i++) {
            if (done.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
