/*
 * Exercises the APSManager registry, which creates payment, share and platform-helper delegates
 * from class names and finds them again by type id. It checks three things: that a second
 * registration under a used id keeps the first instance, that APSShareProxy hands out the
 * registered share delegate, and that unknown ids, missing classes and unsuitable classes are
 * refused. The last test checks that SocialPlatformHelperProxy passes lifecycle calls on to a
 * registered helper. Each test uses its own payment ids.
 */
package com.misarel.hellolua.aps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.misarel.AndroidClover.aps.SocialPlatformHelperProxy;
import com.misarel.AndroidClover.share.PhoneShareDelegate;
import com.misarel.android.InvokeCallback;
import com.misarel.android.MiniSocialPlatformHelper;
import com.misarel.android.platform.PaymentDelegate;
import com.misarel.hellolua.aps.proxy.APSShareProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class APSManagerTest {
    /** A payment channel as Lua registers it, by class name. */
    public static class CardPayment implements PaymentDelegate {
        /**
         * The fixed "o-1" lets the test tell that the delegate found is an instance of this class.
         */
        @Override
        public String generateOrderId() {
            return "o-1";
        }

        @Override
        public void buy(String orderId, Map<String, Object> extraRequestParams, InvokeCallback callback) {
        }
    }

    /** A platform helper that notes the lifecycle calls it gets. */
    public static class RecordingHelper extends MiniSocialPlatformHelper {
        /**
         * Static because APSManager makes the instance itself from the class name, so the test
         * never holds it and can read its calls only here.
         */
        static final List<String> calls = new ArrayList<String>();

        @Override
        public void onActivityResume() {
            calls.add("resume");
        }

        @Override
        public void onActivityStop() {
            calls.add("stop");
        }
    }

    @Test
    public void delegatesRegisteredByClassNameAreFoundAgain() {
        APSManager aps = APSManager.getInstance();
        assertTrue(aps.registerPayment(11, CardPayment.class.getName()));
        PaymentDelegate payment = aps.getPaymentDelegate(11);
        assertEquals("o-1", payment.generateOrderId());
        // Re-registering id 11 with another name still returns true, yet the delegate found
        // afterwards is the same first instance.
        assertTrue(aps.registerPayment(11, "com.example.Other"));
        assertSame(payment, aps.getPaymentDelegate(11));

        // The second argument lists package names separated by commas; for the PHONE type the
        // delegate built is a PhoneShareDelegate.
        assertTrue(aps.registerShare(ShareType.PHONE.getType(), "com.example.chat,com.example.mail"));
        assertTrue(aps.getShareDelegate(ShareType.PHONE.getType()) instanceof PhoneShareDelegate);
        // Once the proxy's share type is set, the proxy returns the very delegate the manager
        // holds, not a copy.
        APSShareProxy.getInstance().setShareType(ShareType.PHONE.getType());
        assertSame(aps.getShareDelegate(ShareType.PHONE.getType()), APSShareProxy.getInstance().getShareDelegate());
    }

    @Test
    public void unknownTypesAndClassesAreRefused() {
        APSManager aps = APSManager.getInstance();
        assertFalse(aps.registerPayment(12, "com.example.NoSuchPayment"));
        assertNull(aps.getPaymentDelegate(12));
        assertFalse(aps.registerAuthor(99));
        assertNull(aps.getAuthorizeDelegate(99));
        assertFalse(aps.registerShare(99));
        // A blank name is refused, and so is a real class that is not a platform helper.
        assertFalse(aps.registerPlatformHelper(" "));
        assertFalse(aps.registerPlatformHelper(CardPayment.class.getName()));
    }

    @Test
    public void lifecycleCallsReachEveryRegisteredHelper() {
        assertTrue(APSManager.getInstance().registerPlatformHelper(RecordingHelper.class.getName()));
        // Cleared after registering, since the static list may hold calls left over from an
        // earlier test.
        RecordingHelper.calls.clear();

        SocialPlatformHelperProxy.getInstance().onActivityResume();
        SocialPlatformHelperProxy.getInstance().onActivityStop();

        assertEquals(List.of("resume", "stop"), RecordingHelper.calls);
    }
}
