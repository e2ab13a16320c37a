/*
 * Drives Facebook login through the bridge, APSManager and FacebookAuthorizeDelegate on a
 * Robolectric game activity. A LocalServer answers DC uploads and the login server's verify and
 * friend-sync calls. startGame follows the app's start order: fresh environment, activity,
 * callback registration, init, a wait for the product catalogue, then registering author 8 and
 * taking its delegate. Delegate results are posted as GL tasks, so tests run game.runGlTasks()
 * before reading a CallRecorder. Server-answered calls also need the main looper idled. setUp
 * clears static login state left by earlier tests, and tearDown sends the activity to the
 * background.
 */
package com.misarel.gsp.android.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;

import com.facebook.AccessToken;
import com.misarel.android.InvokeCallback;
import com.misarel.gsp.android.CloverGspBridgeCallback;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.TestEnvironment;
import com.misarel.gsp.android.googleplay.R;
import com.misarel.gsp.android.he.GspBridgeForHe;
import com.misarel.gsp.android.he.LoginPlatform;
import com.misarel.hellolua.aps.APSManager;
import com.misarel.testutil.CallRecorder;
import com.misarel.testutil.DialogHostActivity;
import com.misarel.testutil.LocalServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FacebookLoginTest {
    /** The game activity of a build whose config lists two login platforms: facebook and test. */
    public static class TwoPlatformGame extends DialogHostActivity {
        /**
         * getIdentifier returns this id for the test platform's class-name key, and getString
         * recognises it, so that key resolves without a real resource.
         */
        private static final int TEST_CLASS_NAME = 0x7f3fffff;
        private Resources resources;

        /**
         * Wraps the real resources once and caches them. Only two lookups change: the platform
         * list reads "facebook, test", and the test platform's class name resolves to
         * TestPlatform.
         */
        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            if (resources == null) {
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public int getIdentifier(String name, String type, String pkg) {
                        return name.equals("gsp_he_login_platform_test_class_name") ? TEST_CLASS_NAME
                                : base.getIdentifier(name, type, pkg);
                    }

                    @Override
                    public String getString(int id) {
                        if (id == TEST_CLASS_NAME) {
                            return TestPlatform.class.getName();
                        }
                        // The list id is looked up against the real resources on each call; every
                        // other id passes straight through.
                        return id == base.getIdentifier("gsp_he_login_platforms", "string", getPackageName())
                                ? "facebook, test" : base.getString(id);
                    }
                };
            }
            return resources;
        }
    }

    /** A second login platform that signs user 7 in at once. */
    public static class TestPlatform implements LoginPlatform {
        /**
         * Static, so it outlives each test; the test that reads it clears it first.
         */
        static final List<String> calls = new ArrayList<String>();
        private LoginPlatformCallback callback;

        public void init(Activity activity, LoginPlatformCallback callback) {
            this.callback = callback;
        }

        public void login() {
            calls.add("login");
            // Reports success synchronously, with openId 7 and token t7.
            callback.onLoginSuccess("7", "t7", "");
        }

        public void logout() {
            calls.add("logout");
            callback.onLogoutSuccess();
        }

        public String getDisplayName() {
            return "Test";
        }

        public int getIconResId() {
            return R.drawable.gsp_he_login_platform_facebook_icon;
        }
    }

    private LocalServer server;
    private ActivityController<? extends DialogHostActivity> screen;
    private DialogHostActivity game;
    private GspBridgeForHe bridge;
    private FacebookAuthorizeDelegate facebook;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        server.answer("/restapi.php", 200, "ok");
        // A new process: no login kept from an earlier test.
        setStatic(CloverGspBridgeCallback.class, "instance", null);
        setStatic(FacebookAuthorizeDelegate.class, "accountInfo", null);
        AccessToken.setCurrentAccessToken(null);
    }

    @After
    public void tearDown() {
        // In the background the bridge's supplement checker stops.
        screen.pause().stop();
        server.close();
    }

    /**
     * As MainActivity.onCreate: the bridge gets the game activity and the callback, then init; the
     * bridge loads the Google Play catalogue on the billing client's thread. Then Lua registers
     * Facebook login.
     */
    private void startGame(Class<? extends DialogHostActivity> type) throws Exception {
        GspEnvironment env = TestEnvironment.fresh();
        screen = Robolectric.buildActivity(type).setup();
        game = screen.get();
        bridge = (GspBridgeForHe) env.getBridge();
        bridge.registerCallback(game, CloverGspBridgeCallback.getInstance());
        bridge.init();
        // Waits about 2 s at most, idling the main looper on each pass, until product info for 53
        // is available.
        for (int i = 0; i < 200 && bridge.productsInfos(53) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Registering author 8 must succeed before its delegate is fetched and cast to the
        // Facebook one.
        assertTrue(APSManager.getInstance().registerAuthor(8));
        facebook = (FacebookAuthorizeDelegate) APSManager.getInstance().getAuthorizeDelegate(8);
    }

    @Test
    public void loginThroughTheBridgeEndsInTheAbortWithTheStandIn() throws Exception {
        startGame(DialogHostActivity.class);
        CallRecorder login = new CallRecorder();
        // login starts FacebookActivity from the game. The test builds that activity from the
        // intent, builds the sign-in screen it starts for a result, and feeds that screen's result
        // code and intent back.
        facebook.login(login);

        FacebookActivity loginScreen = Robolectric.buildActivity(FacebookActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentForResult signIn = shadowOf(loginScreen).getNextStartedActivityForResult();
        Activity answer = Robolectric.buildActivity(com.facebook.FacebookActivity.class, signIn.intent).setup().get();
        shadowOf(loginScreen).receiveResult(signIn.intent, shadowOf(answer).getResultCode(),
                shadowOf(answer).getResultIntent());

        // The login screen finishes at once, but the callback fires only when the queued GL tasks
        // run, ending in onCancel.
        assertTrue(loginScreen.isFinishing());
        assertTrue(login.calls.isEmpty());
        game.runGlTasks();
        assertEquals(List.of("onCancel"), login.calls);
    }

    @Test
    public void loginProfileAndLogout() throws Exception {
        startGame(DialogHostActivity.class);
        CallRecorder early = new CallRecorder();
        facebook.getUserProfile(early);
        // Before any login the profile call fails at once, without a GL task.
        assertEquals(List.of("onError 0 facebook Sdk not init yet!"), early.calls);

        CallRecorder login = logInWithCachedToken();
        assertEquals(List.of("onSuccess"), login.calls);
        // The login data and the delegate's account info both hold the cached token's user id as
        // openId and its token string.
        assertEquals(Map.of("openId", "1001", "accessToken", "tok"), login.data);
        assertEquals(Map.of("openId", "1001", "accessToken", "tok"), facebook.getAccountInfo());
        CallRecorder twice = new CallRecorder();
        facebook.login(twice);
        game.runGlTasks();
        // A second login while signed in gives an error with an empty message.
        assertEquals(List.of("onError 0 "), twice.calls);

        server.answer("/verify", 200,
                "{\"status\":0,\"openId\":\"u9\",\"nickname\":\"Ann\",\"friendUids\":[5]}");
        // A null callback must not throw; the recorded call below comes only from the next
        // request.
        facebook.getUserProfile(null);
        CallRecorder profile = new CallRecorder();
        facebook.getUserProfile(profile);
        awaitCalls(profile, 1);
        assertEquals(List.of("onSuccess"), profile.calls);
        Map<?, ?> user = (Map<?, ?>) profile.data;
        assertEquals("u9", user.get("openId"));
        assertEquals("Ann", user.get("nickname"));
        // The reply's friendUids come back as friends in string form. friendOpenIds is "[]"
        // because the reply has none.
        assertEquals("[5]", user.get("friends"));
        assertEquals("[]", user.get("friendOpenIds"));
        assertEquals("tok", user.get("accessToken"));
        String query = lastRequest("/verify").uri;
        // The user id and token are sent with the facebook: prefix and URL-encoded, so the colon
        // becomes %3A.
        assertTrue(query, query.endsWith("?platform=heglobal&userId=facebook%3A1001&token=facebook%3Atok"));
        // A reply with status 1 is a refusal and ends in onError with an empty message.
        server.answer("/verify", 200, "{\"status\":1}");
        CallRecorder refused = new CallRecorder();
        facebook.getUserProfile(refused);
        awaitCalls(refused, 1);
        assertEquals(List.of("onError 0 "), refused.calls);
        // A reply that is not JSON fails on the main thread too.
        server.answer("/verify", 200, "<html>");
        // The test thread reads this list while the failure callback may be adding to it.
        final List<Boolean> onMainThread = new CopyOnWriteArrayList<Boolean>();
        new TokenVerification().verify(game, "facebook:1001", "facebook:tok", new TokenVerification.VerificationCallback() {
            public void onVerifySuccess(JSONObject data) {
            }

            public void onVerifyFailure() {
                onMainThread.add(Looper.myLooper() == Looper.getMainLooper());
            }
        });
        // Idling the main looper runs the posted failure; the single true shows it ran on the main
        // thread.
        for (int i = 0; i < 100 && onMainThread.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(true), onMainThread);

        CallRecorder logout = new CallRecorder();
        facebook.logout(logout);
        game.runGlTasks();
        assertEquals(List.of("onSuccess"), logout.calls);
        // Logout also clears Facebook's current token.
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void theChosenPlatformLogsInAndIsTheOneThatLogsOut() throws Exception {
        startGame(TwoPlatformGame.class);
        TestPlatform.calls.clear();
        CallRecorder login = new CallRecorder();
        facebook.login(login);

        // With two platforms, login shows a chooser dialog with one button per platform, tagged by
        // platform name.
        Dialog chooser = ShadowDialog.getLatestDialog();
        LinearLayout buttons = chooser.findViewById(R.id.layoutButtons);
        assertEquals(2, buttons.getChildCount());
        assertEquals("Facebook", ((Button) buttons.findViewWithTag("facebook")).getText().toString());
        // Clicking test closes the chooser and logs in through TestPlatform; the result reaches
        // the callback once the GL tasks run.
        buttons.findViewWithTag("test").performClick();
        assertFalse(chooser.isShowing());
        game.runGlTasks();
        assertEquals(Map.of("openId", "7", "accessToken", "t7"), login.data);
        // The bridge remembers the chosen platform, and logout goes to it, as TestPlatform's call
        // list shows.
        assertEquals("test", bridge.getCurrentLoginPlatformName());

        CallRecorder logout = new CallRecorder();
        facebook.logout(logout);
        game.runGlTasks();
        assertEquals(List.of("login", "logout"), TestPlatform.calls);
        assertEquals(List.of("onSuccess"), logout.calls);
    }

    @Test
    public void friendsSyncNeedsALoginReportsTheGraphErrorAndSendsTheIdsOverTls() throws Exception {
        startGame(DialogHostActivity.class);
        CallRecorder before = new CallRecorder();
        // Without a login the friends call reports a missing openid.
        facebook.getFBFriends(before);
        game.runGlTasks();
        assertEquals(List.of("onError 0 openid is null, please login!!"), before.calls);

        logInWithCachedToken();
        facebook.getAccountInfo();
        CallRecorder friends = new CallRecorder();
        facebook.getFBFriends(friends);
        game.runGlTasks();
        shadowOf(Looper.getMainLooper()).idle();
        // The Graph request for user 1001's friends fails here, and the error names the path.
        assertEquals(List.of("onError 0 Graph API not reachable: /1001/friends"), friends.calls);

        // With the Graph API's friend ids, the sync with the login server.
        server.answer("/updateFbFriends", 200, "{\"status\":\"success\",\"friendUids\":[5],\"friendOpenIds\":[\"f1\"]}");
        // syncFBFriends is private, so it is reached by reflection with an openId, the friend ids
        // and a callback.
        Method sync = FacebookAuthorizeDelegate.class.getDeclaredMethod("syncFBFriends", String.class, JSONArray.class, InvokeCallback.class);
        sync.setAccessible(true);
        CallRecorder synced = new CallRecorder();
        sync.invoke(facebook, "1001", new JSONArray().put("f1"), synced);
        awaitCalls(synced, 1);
        assertEquals(List.of("onSuccess"), synced.calls);
        // The sync goes to the login host over https, and LocalServer still records it by path.
        assertTrue(lastRequest("/updateFbFriends").uri.startsWith("https://login-host.example/"));
    }

    /** A user signed in earlier: the login screen reports the cached token and closes. */
    private CallRecorder logInWithCachedToken() {
        // With a current token, the login screen reports it at once and finishes, with no sign-in
        // screen.
        AccessToken.setCurrentAccessToken(new AccessToken("tok", "1001"));
        CallRecorder login = new CallRecorder();
        facebook.login(login);
        FacebookActivity loginScreen = Robolectric.buildActivity(FacebookActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        assertTrue(loginScreen.isFinishing());
        game.runGlTasks();
        return login;
    }

    private void awaitCalls(CallRecorder callback, int count) throws InterruptedException {
        // Polls for about 5 s at most, running main-looper and GL tasks on each pass. It returns
        // quietly if count is not reached, leaving the check to the caller.
        for (int i = 0; i < 100 && callback.calls.size() < count; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            game.runGlTasks();
        }
    }

    private LocalServer.Request lastRequest(String path) {
        LocalServer.Request last = null;
        for (LocalServer.Request r : server.requests) {
            // Keeps the last match, so the newest request to the path wins; the result is null
            // when there is none.
            if (r.path().equals(path)) {
                last = r;
            }
        }
        return last;
    }

    /**
     * Sets a static field by reflection, private or not.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
