/*
 * Checks what the Facebook and Appsflyer event delegates report to the callback, success or error,
 * and what they write to the log. The log is read back by tag through Robolectric's ShadowLog. The
 * game screen is set up before each test, and the delegates are singletons used directly.
 */
package com.misarel.gsp.android.facebook;

import static org.junit.Assert.assertEquals;

import com.misarel.gsp.android.appsflyer.AppsflyerAppEventsDelegate;
import com.misarel.gsp.android.googleplay.GooglePlayPaymentTest;
import com.misarel.testutil.CallRecorder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AppEventsTest {
    private final CallRecorder callback = new CallRecorder();

    @Before
    public void setUp() {
        // The Facebook logger is made for the game screen.
        Robolectric.buildActivity(GooglePlayPaymentTest.Game.class).setup();
    }

    @Test
    public void facebookEventsAreLoggedWithTheirParameters() {
        FacebookAppEventsDelegate facebook = FacebookAppEventsDelegate.getInstance();
        facebook.onCompleteRegistration(7, callback);
        facebook.onConnectFacebook(7, "fb-1", callback);
        facebook.onAchievedLevel(7, 12, callback);
        facebook.onCompletedTutorial(7, callback);
        facebook.onPurchased("u1", "A9", "coin_100", "4.99", "TWD", callback);

        assertEquals(List.of("onSuccess", "onSuccess", "onSuccess", "onSuccess", "onSuccess"), callback.calls);
        // Parameters print in key order, the user id is sent as fb_uid, and registration goes in
        // with method guest.
        assertEquals(List.of("fb_mobile_complete_registration {fb_registration_method=guest, fb_uid=7}",
                "fb_connect_facebook {fb_openId=fb-1, fb_uid=7}",
                "fb_mobile_level_achieved {fb_level=12, fb_uid=7}",
                "fb_mobile_tutorial_completion {fb_uid=7}",
                "fb_mobile_purchase {_valueToSum=4.99, fb_currency=TWD, fb_description=coin_100, fb_orderId=A9, fb_uid=u1}"),
                logged("AppEventsLogger"));
    }

    @Test
    public void adjustPurchaseIsTrackedAndBadAmountsAreErrors() {
        AppsflyerAppEventsDelegate.getInstance().onPurchased("coin_100", "A9", "receipt", "4.99", "USD", callback);
        assertEquals(List.of("onSuccess"), callback.calls);
        assertEquals(List.of("event pv3w1m orderId=A9 revenue=4.99 USD"), logged("Adjust"));

        // The amounts "abc" and "9,99" do not parse as plain decimals, and "dollars" is not a
        // currency code. Each of these purchases gives onError naming the delegate and logs
        // nothing.
        AppsflyerAppEventsDelegate.getInstance().onPurchased("coin_100", "B1", "receipt", "abc", "USD", callback);
        FacebookAppEventsDelegate.getInstance().onPurchased("u1", "B1", "coin_100", "9,99", "USD", callback);
        FacebookAppEventsDelegate.getInstance().onPurchased("u1", "B1", "coin_100", "9.99", "dollars", callback);
        // Only the text before " onPurchased failed!" is compared, so the rest of each error
        // message may vary.
        assertEquals(List.of("onSuccess", "onError 0 ADJUST", "onError 0 Facebook", "onError 0 Facebook"),
                callback.calls.stream().map(c -> c.split(" onPurchased failed!")[0]).collect(Collectors.toList()));
        // The single Adjust entry is the earlier good purchase. The Facebook log stays empty
        // because this test logged no Facebook event.
        assertEquals(1, logged("Adjust").size());
        assertEquals(0, logged("AppEventsLogger").size());
    }

    /**
     * Keeps only each entry's message text, in log order.
     */
    private static List<String> logged(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }
}
