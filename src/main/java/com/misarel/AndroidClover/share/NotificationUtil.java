/*
 * Schedules and cancels local notifications as AlarmManager broadcasts to AlarmManagerReceiver,
 * and reports whether notifications are enabled for the app. Every method goes through the static
 * kMainActivity, which must be assigned before any alarm is scheduled or cancelled; only
 * areNotificationsEnabled and onLuaStartup check it for null. An alarm is identified by its
 * payload, used as the intent's data URI, so cancelLocalNotification must get the same payload
 * string that was used to add it.
 */
package com.misarel.AndroidClover.share;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.misarel.AndroidClover.MainActivity;
import com.misarel.AndroidClover.R;

public class NotificationUtil {
    public static MainActivity kMainActivity;
    static final String LOG_TAG = NotificationUtil.class.getCanonicalName();

    public static String kSerializableKey = "com.misarel.hellolua.MainActivity.NotificationMsg";
    /**
     * Incremented before each scheduled alarm, so ids start at 1. Being static, it starts again
     * from 0 with each new process.
     */
    public static int notifyIdCounter = 0;


    /**
     * Logs and returns false when the activity, its application context or the compat manager is
     * missing; otherwise it returns the system setting.
     */
    public static boolean areNotificationsEnabled(){
        if(kMainActivity == null){
            Log.e(LOG_TAG, "notificationManagerCompat  kMainActivity is null");
            return false;
        }
        Context context = kMainActivity.getApplicationContext();
        if(context == null) {
            Log.e(LOG_TAG,"notificationManagerCompat  context is null" );
            return  false;
        }
        NotificationManagerCompat notificationManagerCompat =  NotificationManagerCompat.from(context);
        if(notificationManagerCompat == null) {
            Log.e(LOG_TAG, "notificationManagerCompat  notificationManagerCompat is null");
            return  false;
        }
        Log.i(LOG_TAG, "notificationManagerCompat areNotificationsEnabled " + notificationManagerCompat.areNotificationsEnabled());
        return notificationManagerCompat.areNotificationsEnabled();
    }

    public static void onLuaStartup() {
        if (kMainActivity != null) {
            kMainActivity.onLuaStartup();
        }
    }

    public static void cancelLocalNotification(String payload) {
        Log.d(LOG_TAG, "cancelLocalNotification " + payload);
        Intent intent = new Intent(kMainActivity, AlarmManagerReceiver.class);
        intent.setData(Uri.parse(payload));
        AlarmManager alarmManager = (AlarmManager) kMainActivity.getSystemService(Context.ALARM_SERVICE);
        // Uses the same component, data and request code 0 as addLocalNotification, so this
        // PendingIntent matches the scheduled one; extras take no part in the match.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(kMainActivity, 0, intent, 0);

        try {
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            Log.e("NotificationUtil", "Alarm can not cancel. " + e.toString());
        }
    }

    public static void addLocalNotification(final int seconds, final String title, final String message, final String action, String payload) {
        Log.d(LOG_TAG, "addLocalNotification " + payload);
        // A delay of zero or fewer seconds schedules nothing.
        if (seconds <= 0)
        {
            return;
        }
        // 1000L makes the product a long: 3,000,000 seconds gives 3,000,000,000 ms, which is
        // beyond the int range. The logged hourOffset is whole hours, so 5400 seconds logs 1.
        final long timeStamp = System.currentTimeMillis() + seconds * 1000L;
        Log.d(LOG_TAG, "addLocalNotification  timeStamp=" + timeStamp + " hourOffset=" + (seconds / 60 / 60));


        int notifyId = ++notifyIdCounter;

        Intent intent = new Intent(kMainActivity, AlarmManagerReceiver.class);
        // The app name goes in as the notification title, and the title argument goes in as the
        // body.
        intent.putExtra ("title_key",kMainActivity.getResources().getString(R.string.app_name));
        intent.putExtra ("body_key",title);
        intent.putExtra ("id_key",notifyId);
        intent.setData(Uri.parse(payload));


        //添加本地通知
        AlarmManager alarmManager = (AlarmManager)kMainActivity.getSystemService(Context.ALARM_SERVICE);
        // Alarms are keyed by the intent's data, so adding again with the same payload replaces
        // the earlier alarm, and its title and id with this one's.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(kMainActivity,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC is wall-clock time and does not wake the device, so a due alarm is delivered when
        // the device next wakes.
        alarmManager.set( AlarmManager.RTC , timeStamp, pendingIntent);
    }
}
