/*
 * Drives the Facebook share delegate the way Lua does, through the share proxy set to the Facebook
 * share type, and checks the errors, the pending-share guard and the timeout it reports to a
 * CallRecorder. setUp clears three static fields of the delegate by reflection, so each test
 * begins with no dialog, no callback manager and no pending callback. It then registers the share
 * type with APSManager and points the proxy at it. The platform helper proxy's lifecycle calls
 * play the game activity's lifecycle, which the delegate needs before it will share. Game requests
 * and invites go through a FacebookRequestActivity that the test builds from the intent the host
 * started.
 */
package com.misarel.gsp.android.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.misarel.AndroidClover.aps.SocialPlatformHelperProxy;
import com.misarel.hellolua.aps.APSManager;
import com.misarel.hellolua.aps.ShareType;
import com.misarel.hellolua.aps.proxy.APSShareProxy;
import com.misarel.testutil.CallRecorder;
import com.misarel.testutil.DialogHostActivity;
import com.misarel.testutil.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Facebook sharing as Lua drives it (share type 6 through the share proxy), with the delegate also
 * registered as a platform helper that the game activity's lifecycle reaches; and game requests.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookShareDelegateTest {
    /**
     * Built fresh for each test; request and invite start FacebookRequestActivity from it, so its
     * shadow yields those intents.
     */
    private DialogHostActivity host;
    private APSShareProxy proxy;
    /**
     * One recorder for the whole test, so the asserted call lists read in call order across
     * several shares.
     */
    private final CallRecorder cb = new CallRecorder();

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(DialogHostActivity.class).setup().get();
        // A new process: no share dialog made and no share pending yet.
        for (String name : new String[] {"_shareCallback", "callbackManager", "shareDialog"}) {
            // These static fields outlive a test in the same JVM; without the reset, a pending
            // callback left by one test would make the next share fail with "share callback is not
            // null".
            setStatic(name, null);
        }
        // registerShare returns true when the type is accepted; the proxy then routes shareText,
        // shareLink and shareImage for this type.
        assertTrue(APSManager.getInstance().registerShare(ShareType.FACEBOOK.getType()));
        proxy = APSShareProxy.getInstance();
        proxy.setShareType(ShareType.FACEBOOK.getType());
    }

    /**
     * getDeclaredField throws NoSuchFieldException on a wrong name, so a renamed field fails setUp
     * instead of silently skipping the reset.
     */
    private static void setStatic(String name, Object value) throws Exception {
        Field f = FacebookShareDelegate.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Pairs alternating keys and values, e.g. args("text", "hi") gives {text=hi}; an odd count
     * throws ArrayIndexOutOfBoundsException, and a repeated key keeps its later value.
     */
    private static Map<String, String> args(String... kv) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    /**
     * Polls every 50 ms until the recorder has a call or the time is up, and returns either way
     * without failing, so a test can also check that nothing arrived within the window.
     */
    private static void waitForCalls(CallRecorder recorder, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; recorder.calls.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
    }

    @Test
    public void sharesNeedTheFacebookAppAndAReadableImage() throws Exception {
        // Before onActivityCreate the delegate is not initialised, which gives the first error;
        // after it, each share below is expected to fail for want of the Facebook app.
        proxy.shareText(true, args("text", "come and play"), cb);
        SocialPlatformHelperProxy.getInstance().onActivityCreate(null);
        proxy.shareText(true, args("text", "come and play"), cb);
        proxy.shareLink(true, args("title", "clover", "text", "come", "link", "http://game.example/a"), cb);
        try (LocalServer server = new LocalServer()) {
            Bitmap bmp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
            server.answer("/img/a.png", 200, png.toByteArray());
            // Links could be shown without the app (on the web); a photo needs it.
            ShareDialog.showable.add(ShareLinkContent.class);
            proxy.shareImage(true, args("title", "clover", "image", "HTTP://cdn.example/img/a.png"), cb);
            // The image is fetched before the app check refuses the share: the upper-case scheme
            // still reaches the local server, whose first request has path /img/a.png.
            assertEquals("/img/a.png", server.requests.get(0).path());
        } finally {
            ShareDialog.showable.clear();
        }
        // A missing file yields no bitmap, so this share fails with "image is null" instead of the
        // app error.
        proxy.shareImage(true, args("title", "clover", "image", "/no/such/picture.png"), cb);

        // Not initialised, then the app error for the text, the link and the fetched image, then
        // the missing image.
        assertEquals(List.of("onError 0 share delegete is not init", "onError 0 facebook app is needed",
                "onError 0 facebook app is needed", "onError 0 facebook app is needed",
                "onError 0 image is null"), cb.calls);
    }

    @Test
    public void aPendingShareRefusesAnotherAndIsCancelledFiveSecondsAfterTheActivityStarts() throws Exception {
        SocialPlatformHelperProxy helpers = SocialPlatformHelperProxy.getInstance();
        helpers.onActivityCreate(null);
        // As if the Facebook dialog were showing a share (the stand-in never shows one).
        CallRecorder pending = new CallRecorder();
        // A non-null _shareCallback marks a share as pending; while it is set, the proxy is
        // expected to refuse a second share.
        setStatic("_shareCallback", pending);

        proxy.shareText(true, args("text", "again"), cb);
        assertEquals(List.of("onError 0 share callback is not null"), cb.calls);

        // The dialog's result comes back: the timer set when the activity started is stopped.
        helpers.onActivityStart();
        // The start arms the five-second timer and the result stops it; waiting 5.6 s, past the
        // timeout, shows the pending callback got no onCancel.
        helpers.onActivityResult(1, Activity.RESULT_OK, null);
        waitForCalls(pending, 5600);
        assertTrue(pending.calls.isEmpty());

        // No result: the share is cancelled after 5 s, and a new share may start.
        long started = System.currentTimeMillis();
        helpers.onActivityStart();
        // With no result this time, the timer fires; the check of at least 4.9 s allows for clock
        // jitter under the 5 s delay, and the 8 s wait bounds the test if onCancel never comes.
        waitForCalls(pending, 8000);
        assertTrue(System.currentTimeMillis() - started >= 4900);
        assertEquals(List.of("onCancel"), pending.calls);
        // The cancel cleared the pending callback, so this share passes the guard and reaches the
        // app check, giving cb its second entry.
        proxy.shareText(true, args("text", "again"), cb);
        assertEquals("onError 0 facebook app is needed", cb.calls.get(1));
    }

    @Test
    public void gameRequestsAndInvitesReportTheDialogResult() {
        // An empty friend list ends at once with onSuccess and starts no activity.
        FacebookShareDelegate.request(new ArrayList<>(), "t", "m", cb);
        assertEquals(List.of("onSuccess"), cb.calls);
        assertNull(shadowOf(host).getNextStartedActivity());

        FacebookShareDelegate.request(new ArrayList<>(List.of("f1", "f2")), "Help", "Send me a seed", cb);
        Intent started = shadowOf(host).getNextStartedActivity();
        // Set up from the delegate's intent, the request activity starts the game request dialog
        // for a result, whose intent carries the friend ids as "to" and the message.
        FacebookRequestActivity request = Robolectric.buildActivity(FacebookRequestActivity.class, started).setup().get();
        ShadowActivity.IntentForResult dialog = shadowOf(request).getNextStartedActivityForResult();
        assertEquals(List.of("f1", "f2"), dialog.intent.getStringArrayListExtra("to"));
        assertEquals("Send me a seed", dialog.intent.getStringExtra("message"));
        // Facebook answers that the request went to both friends.
        Intent sent = new Intent().putExtra(GameRequestDialog.EXTRA_REQUEST_ID, "r-9")
                .putStringArrayListExtra(GameRequestDialog.EXTRA_RECIPIENTS, new ArrayList<>(List.of("f1", "f2")));
        // The delegate maps the request id to "id" and joins the recipients with commas into
        // "RequestRecipients": [f1, f2] becomes "f1,f2".
        shadowOf(request).receiveResult(dialog.intent, Activity.RESULT_OK, sent);
        assertEquals(Map.of("id", "r-9", "RequestRecipients", "f1,f2"), cb.data);
        assertTrue(request.isFinishing());

        // An invite has no friend list, so its intent carries no "uids" extra; a cancelled dialog
        // reports onCancel and still finishes the activity.
        FacebookShareDelegate.invite("Join", "Play with me", cb);
        started = shadowOf(host).getNextStartedActivity();
        assertFalse(started.hasExtra("uids"));
        request = Robolectric.buildActivity(FacebookRequestActivity.class, started).setup().get();
        dialog = shadowOf(request).getNextStartedActivityForResult();
        shadowOf(request).receiveResult(dialog.intent, Activity.RESULT_CANCELED, null);
        // The empty request's onSuccess, the sent request's onSuccess, then the invite's onCancel.
        assertEquals(List.of("onSuccess", "onSuccess", "onCancel"), cb.calls);
        assertTrue(request.isFinishing());
    }
}
