/*
 * Standalone Firebase messaging service with the same receive rule as GcmMessageProvider but no
 * token or provider handling. It suppresses a push while this app's process is foreground with
 * processState 2 and the screen is unlocked. Otherwise it passes the message data map to
 * GspNotificationAgent to build the notification.
 */
package com.misarel.gsp.android.notification.gcm;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.misarel.gsp.android.notification.GspNotificationAgent;

import java.lang.reflect.Field;
import java.util.List;

public class GspGcmListenerService extends FirebaseMessagingService
{
    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        // Under the keyguard, a notification is shown regardless of foreground state.
        boolean isLockScreen = keyguardManager.inKeyguardRestrictedInputMode();

        ActivityManager activityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        Field processStateField = null;
        try
        {
            // Reflective lookup of the hidden processState field. A failure is silently ignored
            // and leaves null, so getInt below throws, the exception is logged and the process
            // never matches.
            processStateField = RunningAppProcessInfo.class.getDeclaredField("processState");
        }
        catch (Exception e) {}
        List<RunningAppProcessInfo> appList = activityManager.getRunningAppProcesses();
        Log.i("GcmNotification", "appList.size=" + appList.size());
        for (RunningAppProcessInfo app : appList) {
            Log.i("GcmNotification", "app.importance=" + app.importance);
            if (app.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            {         Log.i("GcmNotification", "app.importance=" + app.importance);

                Integer processState = null;
                try
                {
                    processState = processStateField.getInt(app);
                }
                catch (Exception e)
                {
                    Log.e("GcmNotification", e.getMessage(), e);
                }
                // Returns without a notification only when the process is this package,
                // foreground, has processState 2 and is not under the keyguard. Every other case
                // falls through to display.
                if ((processState != null) && (processState == 2) && (app.processName.equals(getApplicationInfo().packageName)) && (!isLockScreen))
                {
                    Log.i("GcmNotification", "app is running........");
                    return;
                }
            }
        }
        Log.i("GcmNotification", "From: " + message.getFrom());
        if (message.getData().size() > 0)
        {
            Log.i("GcmNotification", "Message data payload: " + message.getData());
        }
        if (message.getNotification() != null) {
            Log.i("GcmNotification", "Message Notification Body: " + message.getNotification().getBody());
        }
        // Only message.getData() is used; the notification payload above is merely logged.
        GspNotificationAgent.getInstance().handleNotification(getApplicationContext(), message.getData());
    }
}
