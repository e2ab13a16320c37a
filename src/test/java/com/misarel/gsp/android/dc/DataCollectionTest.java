/*
 * Exercises data-collection reporting end to end: events raised through DCBridge or the agent are
 * queued, batched and posted to a LocalServer, and each test decodes the posted bodies back into
 * JSON events. setUp builds a fresh environment, whose agent upload URL is set to plain http, and
 * hands the bridge a game activity; tearDown closes the server. Uploads happen off the test
 * thread, so awaitEvents polls the server's recorded requests until the expected number of events
 * has arrived. decodeBatch reverses the body encoding and checks the key that every batch must
 * carry.
 */
package com.misarel.gsp.android.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.misarel.AndroidClover.DCBridge;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.TestEnvironment;
import com.misarel.testutil.LocalServer;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;

@RunWith(RobolectricTestRunner.class)
public class DataCollectionTest {
    /** The game screen, as the bridge sees it. */
    public static class GameActivity extends Cocos2dxActivity {
    }

    private LocalServer server;
    private GspEnvironment env;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        env = TestEnvironment.fresh();
        // The activity is only built, not created; the bridge needs just the reference.
        DCBridge.getInstance().setActivity(Robolectric.buildActivity(GameActivity.class).get());
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void bridgeEventsAreUploadedWithCommonFields() throws Exception {
        server.answer("/restapi.php", 200, "ok");
        DCBridge.getInstance().dcNewUser_1(new HashMap<String, String>());
        DCBridge.getInstance().dcActiveUser_2(7, true, null);
        DCBridge.getInstance().dcCoinConsume_71("act", "shop", "item9", "Sword", 50, 0, 1, 100, 50, "gem", 1f, 0f, 7, 3, 5, 1, null);
        DCBridge.getInstance().dcUserTrack_101("login", "start", null);

        // Keyed by _ac_type, so each bridge call maps to one event: 1 new user, 2 active user, 71
        // coin consume, 101 user track. The four may come in one post or several, and awaitEvents
        // gathers them all.
        Map<String, JSONObject> events = awaitUploadedEvents(4);
        JSONObject newUser = events.get("1");
        // Common fields: the new-user event carries platform and SDK version, user id 0 before any
        // game login, and a udid, time and session id.
        assertEquals("heglobal", newUser.getString("platform"));
        assertEquals("3.0.0", newUser.getString("dcsdkver"));
        assertEquals("0", newUser.getString("_user_id"));
        assertTrue(newUser.has("udid") && newUser.has("time") && newUser.has("dcsession_id"));
        assertEquals("7", events.get("2").getString("level"));
        assertEquals("item9", events.get("71").getString("item_id"));
        // The SDK version is not on every event; the coin consume event lacks it.
        assertFalse(events.get("71").has("dcsdkver"));
        assertEquals("login", events.get("101").getString("category"));
        // The header Gz: on in the first request marks the compressed body that decodeBatch
        // inflates.
        assertEquals("on", server.requests.get(0).headers.get("Gz").get(0));
    }

    @Test
    public void eventsStayQueuedAndMirroredWhileUploadFails() throws Exception {
        // With the server failing, the event is posted but kept in the queue; awaitEvents(0, 1)
        // confirms the failed post carried it.
        server.answer("/restapi.php", 500, "down");
        DCBridge.getInstance().dcUserTrack_101("shop", "open", null);
        awaitEvents(0, 1);

        // The queue is written to files/dc_log every 5 s once its oldest entry is older than 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        File mirror = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dc_log");
        // The mirror write may finish on another thread, so the file is polled for up to 8 s after
        // the looper has been moved on by 6 s.
        for (int i = 0; i < 80 && !mirror.exists(); i++) {
            Thread.sleep(100);
        }
        String lines = new String(Files.readAllBytes(mirror.toPath()), StandardCharsets.UTF_8);
        assertTrue(lines, lines.contains("\"sub_category\":\"open\""));

        // Once the server recovers, the next upload starts at the request count noted here. It
        // must carry the still-queued open event before the new close event, in that order.
        server.answer("/restapi.php", 200, "ok");
        int next = server.requests.size();
        DCBridge.getInstance().dcUserTrack_101("shop", "close", null);
        List<JSONObject> batch = awaitEvents(next, 2);
        assertEquals("open", batch.get(0).getString("sub_category"));
        assertEquals("close", batch.get(1).getString("sub_category"));
    }

    @Test
    public void launchForegroundAndBackgroundAreReported() throws Exception {
        server.answer("/restapi.php", 200, "ok");
        Application app = RuntimeEnvironment.getApplication();
        // GameActivity stands in for the manifest's launcher, MainActivity.
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName(app, "com.misarel.AndroidClover.MainActivity"));
        ComponentName game = new ComponentName(app, GameActivity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        // Gives the foreground event a user id, which shows up as _user_id u1 on event 2.
        env.changeGameUserId("u1", "clover");

        // Runs create, start, resume, pause and stop on the launcher activity, raising the three
        // lifecycle events awaited next.
        Robolectric.buildActivity(GameActivity.class).setup().pause().stop();

        // The launch activity's start (16), the user coming to the foreground (2), and the time
        // online reported when the app goes to the background (104).
        List<JSONObject> events = awaitEvents(0, 3);
        assertEquals("16", events.get(0).getString("_ac_type"));
        assertEquals("11", events.get(0).getString("category"));
        assertEquals("2", events.get(1).getString("_ac_type"));
        assertEquals("u1", events.get(1).getString("_user_id"));
        assertEquals("104", events.get(2).getString("_ac_type"));
    }

    @Test
    public void generalDcDropsTypesOutside111To299() throws Exception {
        // The callback sees only types that pass the range check. 110 and 300 are refused, 111 and
        // 299 are the inclusive bounds, and 200 with a null parameter map is still accepted.
        server.answer("/restapi.php", 200, "ok");
        final List<Integer> queued = new ArrayList<Integer>();
        env.getDcAgent().addDcCallback(new GspDcAgent.DcCallback() {
            @Override
            public void dc(int type, Map<String, String> params) {
                queued.add(type);
            }
        });
        env.getDcAgent().generalDc(110, new HashMap<String, String>());
        env.getDcAgent().generalDc(300, new HashMap<String, String>());
        env.getDcAgent().generalDc(111, new HashMap<String, String>());
        env.getDcAgent().generalDc(299, new HashMap<String, String>());
        env.getDcAgent().generalDc(200, null);
        // The list is checked right after the calls, with no wait, so the callbacks have run by
        // the time generalDc returns.
        assertEquals(List.of(111, 299, 200), queued);
        // The three accepted events also reach the server.
        awaitEvents(0, 3);
    }

    @Test
    public void eventsCarryTheNetworkCountryWhenPhoneStateIsPermitted() throws Exception {
        server.answer("/restapi.php", 200, "ok");
        Application app = RuntimeEnvironment.getApplication();
        // The package info is edited in place so the permission reads as both requested and
        // granted.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.requestedPermissions = new String[] {Manifest.permission.READ_PHONE_STATE};
        info.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("tw");
        // A process started with the permission.
        TestEnvironment.reset();
        // The environment from setUp was built before the permission was granted, so reset() drops
        // it and fresh() builds a new one. The event from the new agent carries the country as
        // location.
        TestEnvironment.fresh().getDcAgent().dcUserTrack_101("shop", "open", null);
        assertEquals("tw", awaitEvents(0, 1).get(0).getString("location"));
    }

    /**
     * A later event of the same type replaces an earlier one; each test here sends one event per
     * type.
     */
    private Map<String, JSONObject> awaitUploadedEvents(int count) throws Exception {
        Map<String, JSONObject> byType = new HashMap<String, JSONObject>();
        for (JSONObject event : awaitEvents(0, count)) {
            byType.put(event.getString("_ac_type"), event);
        }
        return byType;
    }

    /** The events uploaded in the requests from index from on, once there are count of them. */
    private List<JSONObject> awaitEvents(int from, int count) throws Exception {
        List<JSONObject> events = new ArrayList<JSONObject>();
        // Polls every 100 ms for about 10 s at most. Each pass rebuilds the list from scratch so
        // no event is counted twice, and polling stops once count is reached.
        for (int wait = 0; wait < 100 && events.size() < count; wait++) {
            Thread.sleep(100);
            events.clear();
            for (int i = from; i < server.requests.size(); i++) {
                // _batch_value holds the JSON array of one request's events.
                JSONArray batch = new JSONArray(decodeBatch(server.requests.get(i).bodyText()).get("_batch_value"));
                for (int j = 0; j < batch.length(); j++) {
                    events.add(batch.getJSONObject(j));
                }
            }
        }
        // More events than count also fail here, so extra uploads are caught.
        assertEquals(count, events.size());
        return events;
    }

    /** The body is URL-encoded Base64 of the zlib-deflated "key=value&key=value" text. */
    private static Map<String, String> decodeBatch(String body) throws Exception {
        Inflater inflater = new Inflater();
        // URL-decodes as ISO-8859-1, then decodes the Base64 with no line wraps, and feeds the
        // bytes to the inflater.
        inflater.setInput(Base64.decode(URLDecoder.decode(body, "ISO-8859-1"), Base64.NO_WRAP));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Inflates in 4 KB chunks until the zlib stream ends.
        while (!inflater.finished()) {
            out.write(buffer, 0, inflater.inflate(buffer));
        }
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : out.toString("UTF-8").split("&")) {
            // Each pair is cut at its first '=', so a value may itself contain '='; values are
            // kept without further decoding.
            fields.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        // Every batch in every test must carry this key.
        assertEquals("clover_androidna_prod", fields.get("_uniq_key"));
        return fields;
    }
}
