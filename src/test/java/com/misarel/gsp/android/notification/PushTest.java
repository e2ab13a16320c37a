/*
 * Drives push notifications from start to finish under Robolectric. setUp starts a LocalServer
 * that answers the DC endpoint, builds a fresh environment and hooks a DC callback that writes
 * each report into reported. It also registers a launcher activity for a notification to open.
 * Each test hands a messaging-event intent to GcmMessageProvider through deliver, then reads the
 * posted notification from the shadow NotificationManager and checks the recorded reports.
 * tearDown closes the server, which also clears the proxy properties that the server set.
 */
package com.misarel.gsp.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspLocalStorage;
import com.misarel.gsp.android.TestEnvironment;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.notification.gcm.GcmMessageProvider;
import com.misarel.testutil.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Application app;
    private GspEnvironment env;
    /**
     * Filled by the DC callback in setUp, one "type:viral_id" string per report, in the order the
     * reports were made.
     */
    private final List<String> reported = new ArrayList<String>();
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // The DC report request gets a 200 "ok" here instead of the server's default 404.
        server.answer("/restapi.php", 200, "ok");
        app = RuntimeEnvironment.getApplication();
        env = TestEnvironment.fresh();
        env.getDcAgent().addDcCallback(new GspDcAgent.DcCallback() {
            @Override
            public void dc(int type, Map<String, String> params) {
                // In the report test, type 88 with viral_id "12_abcde42_9" is stored as
                // "88:12_abcde42_9".
                reported.add(type + ":" + params.get("viral_id"));
            }
        });
        // The game screen is the launcher activity that a notification opens.
        ComponentName main = new ComponentName(app, "com.misarel.AndroidClover.MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        // The ACTION_MAIN plus CATEGORY_LAUNCHER filter makes the activity resolvable as the
        // package's launcher, the screen that a notification opens.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void tokenIsStored() {
        env.initNotification();
        // Runs the pending main-looper work, such as the token task's listeners, before the stored
        // token is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(),
                GspLocalStorage.getStringValueByKey(app, GspLocalStorage.KEY.gcm_notification_token));
    }

    @Test
    public void incomingMessageIsShownAndReported() throws Exception {
        deliver("12", "Your crops are ready");

        // Both tests look the notification up under id 42, so every message posted by the provider
        // is expected under that one id.
        Notification shown = notifications().getNotification(42);
        assertNotNull(shown);
        assertEquals("Your crops are ready", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Clover", shown.extras.getString(Notification.EXTRA_TITLE));
        // The report joins the "id" extra and the "nid" extra with an underscore: "12" and
        // "abcde42_9" give viral_id "12_abcde42_9".
        assertEquals(List.of("88:12_abcde42_9"), reported);
        // The report goes on to the DC server.
        for (int i = 0; i < 100 && server.requests.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("/restapi.php", server.requests.get(0).path());
    }

    @Test
    public void messageWithoutIdIsShownWithoutReport() {
        deliver(null, "Come back");

        assertEquals("Come back", notifications().getNotification(42).extras.getString(Notification.EXTRA_TEXT));
        // A message without an "id" extra is still shown, but it produces no DC report at all.
        assertTrue(reported.isEmpty());
    }

    /**
     * Sets the extras the provider reads, and puts "id" only when it is given, so null means the
     * key is absent rather than empty.
     */
    private void deliver(String id, String body) {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT");
        message.putExtra("from", "sender-1");
        message.putExtra("body", body);
        message.putExtra("nid", "abcde42_9");
        message.putExtra("src", "gsp");
        if (id != null) {
            message.putExtra("id", id);
        }
        // startCommand(0, 1) passes flags 0 and start id 1, running the provider's command
        // handling for this one intent.
        Robolectric.buildService(GcmMessageProvider.class, message).create().startCommand(0, 1);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
