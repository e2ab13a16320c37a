/*
 * Runs local notifications end to end under Robolectric. NotificationUtil schedules an RTC alarm
 * whose intent targets AlarmManagerReceiver, and the receiver posts the notification and reports
 * it. A tap on the notification delivers a new intent to the running MainActivity, and a cancel by
 * the same payload removes the alarm. setUp stubs /restapi.php on a LocalServer, makes a fresh
 * environment for user u1, and records every data-collection report as "type:viral_id" so the
 * tests can look for events 88 and 89. Further tests cover replacing an alarm, the
 * notifications-enabled check, and re-arming entries from the AMF3 store at data/notification.ds
 * when the boot broadcast arrives.
 */
package com.misarel.AndroidClover.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.misarel.AndroidClover.MainActivity;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.TestEnvironment;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.testutil.GameScreen;
import com.misarel.testutil.LocalServer;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.ASObject;
import flex.messaging.io.amf.Amf3Output;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    private LocalServer server;
    private GspEnvironment env;
    private Application app;
    /**
     * Filled by the DC callback registered in setUp; the tests search it with contains, so other
     * reports may sit alongside the ones checked.
     */
    private final List<String> reported = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        // Answers any request the game makes to /restapi.php during a test with 200 "ok"; tearDown
        // closes the server.
        server.answer("/restapi.php", 200, "ok");
        app = RuntimeEnvironment.getApplication();
        env = TestEnvironment.fresh();
        // The user id u1 becomes the first part of the viral_id checked later, u1-1700000000-3.
        env.changeGameUserId("u1", "clover");
        env.getDcAgent().addDcCallback(new GspDcAgent.DcCallback() {
            @Override
            public void dc(int type, Map<String, String> params) {
                // Map.get gives null for a report without viral_id, which is recorded as
                // "type:null".
                reported.add(type + ":" + params.get("viral_id"));
            }
        });
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void notificationIsScheduledShownTappedAndCancelled() throws Exception {
        ActivityController<MainActivity> controller = GameScreen.launch(null);
        long before = System.currentTimeMillis();
        // A delay of 0 must schedule nothing: of the two calls, only the 3600-second one leaves an
        // alarm.
        NotificationUtil.addLocalNotification(0, "Never", "", "", "4:1700000000");
        NotificationUtil.addLocalNotification(3600, "Your crops are ready", "unused", "", "3:1700000000");

        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms().getScheduledAlarms();
        assertEquals(1, alarms.size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.get(0);
        assertEquals(AlarmManager.RTC, alarm.type);
        // The trigger is wall-clock time in milliseconds, so 3600 means seconds from the call: it
        // must fall between the start time plus 3,600,000 and the current time plus 3,600,000.
        assertTrue(alarm.triggerAtTime >= before + 3600_000L && alarm.triggerAtTime <= System.currentTimeMillis() + 3600_000L);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmManagerReceiver.class.getName(), fired.getComponent().getClassName());
        // The payload string becomes the intent's data. Later calls with the same payload replace
        // or cancel this alarm.
        assertEquals("3:1700000000", fired.getDataString());

        // The alarm goes off: its receiver posts the notification and reports it.
        new AlarmManagerReceiver().onReceive(app, fired);
        List<Notification> shown = notifications().getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Clover", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your crops are ready", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // The viral_id combines the user id, the payload's timestamp and its leading type: u1,
        // 1700000000 and 3 give u1-1700000000-3.
        assertTrue(reported.toString(), reported.contains("88:u1-1700000000-3"));

        // The tap brings the running game screen forward with the notification's extras.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // newIntent hands the tap to the activity the controller already runs, and that activity
        // must report event 89 with viral_id local_3_0.
        controller.newIntent(tap);
        assertTrue(reported.toString(), reported.contains("89:local_3_0"));

        NotificationUtil.cancelLocalNotification("3:1700000000");
        // Cancelling with the payload string alone removes the alarm scheduled above.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void addingAgainWithTheSamePayloadBringsTheNewText() throws Exception {
        GameScreen.launch(null);
        NotificationUtil.addLocalNotification(3600, "Your crops are ready", "", "", "3:1700000000");
        // The same payload with a new delay and body leaves one alarm, not two, and that alarm
        // carries the newer body.
        NotificationUtil.addLocalNotification(7200, "Your cows are hungry", "", "", "3:1700000000");

        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms().getScheduledAlarms();
        assertEquals(1, alarms.size());
        Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals("Your cows are hungry", fired.getStringExtra(AlarmManagerReceiver.BODY_KEY));
        // The ID_KEY extra must equal notifyIdCounter as it stands after both calls.
        assertEquals(NotificationUtil.notifyIdCounter, fired.getIntExtra(AlarmManagerReceiver.ID_KEY, 0));
    }

    @Test
    public void notificationsEnabledFollowsTheSystemSetting() throws Exception {
        // With no main activity recorded the answer is false even though notifications are
        // enabled; launching the game screen turns it true.
        NotificationUtil.kMainActivity = null;
        assertFalse(NotificationUtil.areNotificationsEnabled());
        GameScreen.launch(null);
        assertTrue(NotificationUtil.areNotificationsEnabled());
        // After launch the answer follows the notification manager's enabled flag.
        notifications().setNotificationsEnabled(false);
        assertFalse(NotificationUtil.areNotificationsEnabled());
    }

    @Test
    public void rebootRearmsOpenFutureNotifications() throws Exception {
        // Store timestamps are in seconds. The entries are now plus 2 h (open), now plus 2 h 1 min
        // (closed) and now minus 2 h (open but past), so only the first may be re-armed.
        long future = System.currentTimeMillis() / 1000 + 7200;
        writeStore(new Object[] {
                entry(future, "Harvest time", 3, true),
                entry(future + 60, "Closed", 4, false),
                entry(future - 14400, "Past", 5, true)});

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper runs the boot receiver before the alarms are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<ShadowAlarmManager.ScheduledAlarm> alarms = alarms().getScheduledAlarms();
        assertEquals(1, alarms.size());
        // The seconds timestamp is multiplied by 1000 for the alarm, and the data is rebuilt as
        // typeId:timeStamp, so typeId 3 gives "3:" followed by future.
        assertEquals(future * 1000, alarms.get(0).triggerAtTime);
        Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(AlarmManagerReceiver.class.getName(), fired.getComponent().getClassName());
        assertEquals("3:" + future, fired.getDataString());
        assertEquals("Harvest time", fired.getStringExtra(AlarmManagerReceiver.BODY_KEY));
        // The body comes from the stored entry, while the title is the app's fixed one and is not
        // read from the store.
        assertEquals("Clover", fired.getStringExtra(AlarmManagerReceiver.TITLE_KEY));
    }

    @Test
    public void unreadableStoreSchedulesNothing() throws Exception {
        File store = new File(app.getApplicationInfo().dataDir, "data/notification.ds");
        store.getParentFile().mkdirs();
        // Three bytes that the store reader cannot turn into entries; the boot path must then
        // leave no alarm.
        Files.write(store.toPath(), new byte[] {(byte) 0x0a, 0x7f, 0x01});
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    /**
     * One store entry with the keys the boot path reads. timeStamp is put as a double, in seconds.
     */
    private static ASObject entry(long timeStamp, String body, int typeId, boolean isOpen) {
        ASObject o = new ASObject();
        o.put("timeStamp", (double) timeStamp);
        o.put("body", body);
        o.put("typeId", typeId);
        o.put("isOpen", isOpen);
        return o;
    }

    /**
     * Serialises the entries as one AMF3 array into data/notification.ds under the app's data
     * folder, the file the boot broadcast reads. mkdirs creates the data folder first.
     */
    private void writeStore(Object[] entries) throws Exception {
        File store = new File(app.getApplicationInfo().dataDir, "data/notification.ds");
        store.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(store)) {
            Amf3Output amf = new Amf3Output(new SerializationContext());
            amf.setOutputStream(out);
            amf.writeObject(entries);
            // Flushes the AMF3 output before try-with-resources closes the stream.
            amf.flush();
        }
    }

    /**
     * Shadow of the alarm manager that NotificationUtil and the receivers use, fetched afresh on
     * each call.
     */
    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Shadow of the notification manager: it lists posted notifications and holds the enabled flag
     * that areNotificationsEnabled follows.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
