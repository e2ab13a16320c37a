/*
 * Drives MainActivity under Robolectric through GameScreen.launch, with a local HTTP server and a
 * fresh GspEnvironment for each test. It checks what the game's Java side does on launch, on new
 * intents and when Lua calls its static entries. setUp records every data-collection report as
 * type, viral_id and any extras, so tests assert on plain strings. Tests idle the main looper
 * after a static call so that work posted there has run before asserting, and tearDown closes the
 * server.
 */
package com.misarel.AndroidClover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.misarel.AndroidClover.share.NotificationUtil;
import com.misarel.android.MainActivityHolder;
import com.misarel.android.googleplay.LoginPlatformForGoogle;
import com.misarel.android.qrcode.QRCodeManager;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.TestEnvironment;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.testutil.CallRecorder;
import com.misarel.testutil.ExitTrap;
import com.misarel.testutil.GameScreen;
import com.misarel.testutil.LocalServer;
import com.misarel.webview.EntryActivity;
import com.misarel.webview.Sdk_config;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Answers /restapi.php with 200 "ok" during each test and is closed in tearDown.
     */
    private LocalServer server;
    private GspEnvironment env;
    /**
     * Data-collection reports in arrival order, in the format built by the callback in setUp.
     */
    private final List<String> reported = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        server.answer("/restapi.php", 200, "ok");
        // Each test gets a fresh environment, and the recording callback is added to that
        // environment's data-collection agent.
        env = TestEnvironment.fresh();
        env.getDcAgent().addDcCallback(new GspDcAgent.DcCallback() {
            @Override
            public void dc(int type, Map<String, String> params) {
                // Example: type 89 with viral_id 12_abcde42_9 and extras {"gift":7} becomes
                // 89:12_abcde42_9 {"gift":7}, and a report with no viral_id or extras reads
                // 16:null.
                reported.add(type + ":" + params.get("viral_id") + (params.containsKey("extras") ? " " + params.get("extras") : ""));
            }
        });
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void launchJoinsTheGameAndTheSplashGoesAfterLuaStarts() throws Exception {
        MainActivity activity = GameScreen.launch(null).get();

        // Launching registers the activity in three places other code reads it from:
        // MainActivityHolder, the GSP bridge and NotificationUtil.
        assertSame(activity, MainActivityHolder.ACTIVITY);
        assertTrue(env.getBridge().isSameActivity(activity));
        assertSame(activity, NotificationUtil.kMainActivity);
        // A launch is reported as type 16 with no viral_id.
        assertTrue(reported.contains("16:null"));
        FrameLayout frame = activity.getFrameLayout();
        // The Cocos2d-x GL view is the frame's first child, and the launch image is above it in
        // the view with id 996.
        assertTrue(frame.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        ImageView splash = frame.findViewById(996);
        assertEquals(R.drawable.launch_image, shadowOf(splash.getDrawable()).getCreatedFromResId());

        // Lua's startup notice schedules the splash removal: the splash is still there after 900
        // ms and gone by 1100 ms, so the delay falls in between.
        NotificationUtil.onLuaStartup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNotNull(frame.findViewById(996));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertNull(frame.findViewById(996));
    }

    @Test
    public void unofficialCopyIsWarnedAndCloseExits() throws Exception {
        GameScreen.launch(null);
        // A launch under test shows a dialog titled "Warnning" whose negative button is Close.
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals("Warnning", shadowOf(warning).getTitle().toString());
        assertEquals("Close", warning.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        // ExitTrap turns an exit into a SecurityException carrying the status, and removing it in
        // finally keeps the trap inside this test.
        ExitTrap.install();
        try {
            warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Reaching this line means the click and the queued work did not exit.
            fail("the app did not exit");
        } catch (SecurityException exit) {
            // Close exits with status 1.
            assertEquals("exit 1", exit.getMessage());
        } finally {
            ExitTrap.remove();
        }
    }

    @Test
    public void deepLinkIsReadOnceAlsoFromANewIntent() throws Exception {
        ActivityController<MainActivity> controller =
                GameScreen.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("HappyCloverEn://gift?id=7")));
        MainActivity activity = controller.get();
        // getUrlString hands the stored link out once, and the next read returns null.
        assertEquals("HappyCloverEn://gift?id=7", activity.getUrlString());
        assertNull(activity.getUrlString());

        // A new intent stores its link again, and the scheme check ignores case, so HappyCloverEn
        // and happycloveren both pass.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("happycloveren://friend/42")));
        assertEquals("happycloveren://friend/42", activity.getUrlString());
        assertNull(activity.getUrlString());

        // An https link does not match the game's scheme, so nothing is stored.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://clover.example/gift")));
        assertNull(activity.getUrlString());
    }

    @Test
    public void notificationTapsAreReportedAndPushExtrasReadOnce() throws Exception {
        // A local notification tap sets notiFlag with typeId and labelType, and is reported as
        // type 89 with viral_id local_<typeId>_<labelType>, here local_3_2.
        Intent local = new Intent(Intent.ACTION_MAIN);
        local.putExtra("notiFlag", true);
        local.putExtra("typeId", 3);
        local.putExtra("timeStamp", "1700000000");
        local.putExtra("labelType", 2);
        ActivityController<MainActivity> controller = GameScreen.launch(local);
        MainActivity activity = controller.get();
        assertTrue(reported.toString(), reported.contains("89:local_3_2"));
        // A local tap leaves no extra info to read.
        assertNull(activity.getNotifcationExtraInfo());

        // A push tap carries id and nid. Its viral_id joins them with an underscore
        // (12_abcde42_9), and its extras string is reported and kept for a single read.
        Intent push = new Intent(Intent.ACTION_MAIN);
        push.putExtra("msg", "Your crops are ready");
        push.putExtra("id", "12");
        push.putExtra("nid", "abcde42_9");
        push.putExtra("src", "gsp");
        push.putExtra("extras", "{\"gift\":7}");
        controller.newIntent(push);
        assertTrue(reported.toString(), reported.contains("89:12_abcde42_9 {\"gift\":7}"));
        assertEquals("{\"gift\":7}", activity.getNotifcationExtraInfo());
        assertNull(activity.getNotifcationExtraInfo());
    }

    @Test
    public void clipboardMemoryAndRestart() throws Exception {
        MainActivity activity = GameScreen.launch(null).get();
        // Clearing the log keeps only the Lua calls made below for luaCalls to read.
        ShadowLog.clear();
        // getClipboardData answers through the Lua bridge with its callback id and the clip text.
        // With no clip set yet the text is empty, which gives "7 ".
        MainActivity.getClipboardData(7);
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity.setClipboardData("code-42");
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("code-42", cm.getPrimaryClip().getItemAt(0).getText().toString());
        MainActivity.getClipboardData(8);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("callLuaFunctionWithString 7 ", "callLuaFunctionWithString 8 code-42"), luaCalls());

        // With 1048576 bytes available and a threshold of 262144, getMemoryInfo gives F:1048576
        // A:<positive number> T:/262144, and the test does not fix the A value.
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1048576;
        memory.threshold = 262144;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertTrue(MainActivity.getMemoryInfo(), MainActivity.getMemoryInfo().matches("F:1048576 A:[1-9]\\d* T:/262144"));

        // restart starts MainActivity again with the clear-top, new-task and clear-task flags and
        // kills the current process.
        MainActivity.restart();
        shadowOf(Looper.getMainLooper()).idle();
        Intent again = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                again.getFlags());
        assertTrue(org.robolectric.shadows.ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void installAndOverlayPermissionsAreCheckedAndAskedFor() throws Exception {
        MainActivity activity = GameScreen.launch(null).get();
        // With both permissions withheld, passing false only checks and starts no settings screen.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        ShadowSettings.setCanDrawOverlays(false);
        assertFalse(MainActivity.isHasInstallPermission(false));
        assertFalse(MainActivity.isHasOverlaysPermission(false));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // Passing true also opens the matching settings screen for this package, which
        // assertSettings takes and checks.
        assertFalse(MainActivity.isHasInstallPermission(true));
        assertSettings(activity, Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        assertFalse(MainActivity.isHasOverlaysPermission(true));
        assertSettings(activity, Settings.ACTION_MANAGE_OVERLAY_PERMISSION);

        // Once both are granted, each check returns true and starts nothing, even when asked to
        // open settings.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(MainActivity.isHasInstallPermission(true));
        assertTrue(MainActivity.isHasOverlaysPermission(true));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void fanPagesOpenTheirWebViews() throws Exception {
        MainActivity activity = GameScreen.launch(null).get();
        // openFansLike starts FCWebView with the page under the url extra.
        MainActivity.openFansLike("https://fans.example/clover");
        shadowOf(Looper.getMainLooper()).idle();
        Intent fans = shadowOf(activity).getNextStartedActivity();
        assertEquals(FCWebView.class.getName(), fans.getComponent().getClassName());
        assertEquals("https://fans.example/clover", fans.getStringExtra("url"));

        HashMap<String, Object> user = new HashMap<String, Object>();
        user.put("uid", "u1");
        // loadFC starts EntryActivity with the user map under userInfo and an Sdk_config that
        // posts and whose first tab is the FAQ page.
        MainActivity.loadFC(true, 0, "ignored", "ignored", user);
        shadowOf(Looper.getMainLooper()).idle();
        Intent faq = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals(user, faq.getSerializableExtra("userInfo"));
        Sdk_config config = (Sdk_config) faq.getSerializableExtra("sdk_config");
        assertTrue(config.is_post());
        assertEquals("http://support.example/fans/faq.php", config.getTab_configs().get(0).getTab_url());
    }

    @Test
    public void activityResultsReachTheQrManagerAndTheGoogleLogin() throws Exception {
        MainActivity activity = GameScreen.launch(null).get();
        // Records QRCodeManager's callbacks to Lua as strings.
        CallRecorder qr = new CallRecorder();
        QRCodeManager.get().setLuaCallback(qr);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked image resolves to a plain white 64x64 PNG, which holds no QR code.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(whitePng()));
        // Request code 10000 routes the result to QRCodeManager. The result arrives later, so the
        // loop polls up to 100 times at 50 ms while idling the looper.
        activity.onActivityResult(10000, Activity.RESULT_OK, new Intent().setData(picked));
        for (int i = 0; i < 100 && qr.calls.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // An image with no code yields error 1 with the message "read from album fail".
        assertEquals(List.of("onError 1 read from album fail"), qr.calls);

        CallRecorder google = new CallRecorder();
        // The login starts a sign-in screen for a result with request code 10086, and cancelling
        // that screen makes the login report onCancel.
        LoginPlatformForGoogle.getInstance().login(google);
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10086, signIn.requestCode);
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onCancel"), google.calls);
    }

    /**
     * Builds a 64x64 PNG in memory, filled with the graphics context's default color, which is
     * white for a new BufferedImage.
     */
    private static byte[] whitePng() throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        image.getGraphics().fillRect(0, 0, 64, 64);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /**
     * Takes the next activity started for a result and checks that it is the given settings action
     * for this app's package, with request code 0.
     */
    private static void assertSettings(MainActivity activity, String action) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        assertEquals("package:com.misarel.AndroidClover", asked.intent.getDataString());
        assertEquals(0, asked.requestCode);
    }

    /**
     * Lua calls are read back from the Cocos2d-x Lua bridge's log tag in the order they were
     * logged.
     */
    private static List<String> luaCalls() {
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) {
            calls.add(item.msg);
        }
        return calls;
    }
}
