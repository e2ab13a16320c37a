/*
 * After the device boots, reschedules notification alarms saved by the app, because alarms set
 * through AlarmManager do not survive a reboot. It decodes data/notification.ds under the app's
 * data directory with AmfUtil and reads the result as a JSON array. For each open entry with a
 * future time it sets an alarm that fires AlarmManagerReceiver with the entry's body and a
 * "typeId:timeStamp" data string.
 */
package com.misarel.AndroidClover.share;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.misarel.AndroidClover.R;

import java.io.File;
import java.io.FileInputStream;

import jp.develop.common.util.AmfUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnimalBootAlarmBroadCast extends BroadcastReceiver
{
    /**
     * Static, so it starts at zero each time the process starts and only counts up. Each open
     * entry takes the next value as its notification id, so open entries handled in one process
     * get distinct ids.
     */
    public static int notifyIdCounter = 0;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
        {
            String notificationPath = context.getApplicationInfo().dataDir + "/data/notification.ds";

            File file=new File(notificationPath);
            try {
                Object jsonObj;
                try (FileInputStream in = new FileInputStream(file)) {
                    jsonObj = AmfUtil.decode(in);
                }
                Log.i("AnimalBootAlarmBroadCast", jsonObj.toString());

                // Each element must have timeStamp, body, typeId and isOpen. A missing key or a
                // wrong type throws, and the catch below then skips that entry and every one after
                // it.
                JSONArray jsonArray = new JSONArray(jsonObj.toString());
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    long timeStemp = jsonObject.getLong("timeStamp");
                    String body = jsonObject.getString("body");
                    int typeId = jsonObject.getInt("typeId");
                    boolean isOpen = jsonObject.getBoolean("isOpen");
                    if (isOpen)
                    {
                        notifyIdCounter++;
                        String data = typeId + ":" + timeStemp;

                        Intent alarmIntent = new Intent(context, AlarmManagerReceiver.class);
                        alarmIntent.putExtra(AlarmManagerReceiver.TITLE_KEY, context.getResources()
                                .getString(R.string.app_name));
                        alarmIntent.putExtra(AlarmManagerReceiver.BODY_KEY, body);
                        alarmIntent.putExtra(AlarmManagerReceiver.ID_KEY,notifyIdCounter);
                        alarmIntent.setData(Uri.parse(data));
                        AlarmManager alarmManager = (AlarmManager) context
                                .getSystemService(Context.ALARM_SERVICE);
                        // Request code 0 is shared by all entries, but their intents differ in
                        // data, so entries with different typeId or time get separate pending
                        // intents.
                        PendingIntent pIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
                        long currentTime = System.currentTimeMillis();
                        // The stored time is in seconds and is converted to milliseconds before it
                        // is compared with the clock; for example, 90 becomes 90000. An entry
                        // whose time has already passed is only logged.
                        timeStemp = timeStemp * 1000;
                        if (timeStemp >= currentTime)
                        {
                            alarmManager.set(AlarmManager.RTC, timeStemp, pIntent);
                            Log.i("AnimalBootAlarmBroadCast",
                                    "alarm is setted after boot=========" + timeStemp);
                        } else
                        {
                            Log.i("AnimalBootAlarmBroadCast", "time has passed =========" + timeStemp);
                        }
                    } else
                    {
                        Log.i("AnimalBootAlarmBroadCast", "alarm is not allow to activate =========" + timeStemp);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("AnimalBootAlarmBroadCast", e.getMessage());
            }
        }
    }
}
