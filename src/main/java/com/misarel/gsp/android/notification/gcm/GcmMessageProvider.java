/*
 * Firebase messaging service that also serves as the GSPMessageProvider. register only records a
 * context in a static field, which onNewToken later uses to save refreshed tokens; onDestroy does
 * nothing. onMessageReceived drops a push when this app's own process is in the foreground and the
 * screen is unlocked. Otherwise it hands the data map to GspNotificationAgent.handleNotification.
 */
package com.misarel.gsp.android.notification.gcm;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.KeyguardManager;
import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.misarel.gsp.android.GspLocalStorage;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.notification.GSPMessageProvider;
import com.misarel.gsp.android.notification.GspNotificationAgent;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Gcm 提供消息服务
 */
public class GcmMessageProvider extends FirebaseMessagingService implements GSPMessageProvider
{
    /**
     * Static, so whichever instance the system starts as the service sees the context given to
     * register on any instance.
     */
    private static Context context = null;

    @Override
    public void onNewToken(String token) {
        Log.i("GcmNotification", "onTokenRefresh(), GCM Token is " + token);
        if (token != null) {
            // Uses the same storage key as GspNotificationAgent.init, so the latest token from
            // either path is the one kept.
            GspLocalStorage.setStringValueByKey(context, GspLocalStorage.KEY.gcm_notification_token, token);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Read once up front. A locked screen lets the notification through even when the app is
        // in the foreground.
        KeyguardManager keyguardManager = (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
        boolean isLockScreen = keyguardManager.inKeyguardRestrictedInputMode();

        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        Field processStateField = null;
        try {
            // processState is a hidden field of RunningAppProcessInfo, read by reflection. If the
            // lookup fails the field stays null, getInt below throws and is logged, and no process
            // then counts as foreground.
            processStateField = RunningAppProcessInfo.class.getDeclaredField("processState");
        } catch (Exception e) {
        }


        List<RunningAppProcessInfo> appList = activityManager.getRunningAppProcesses();
        Log.i("GcmNotification", "appList.size="+ appList.size());
        for (RunningAppProcessInfo app : appList){
            Log.i("GcmNotification", "app.importance="+ app.importance);
            if (app.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                Log.i("GcmNotification", "app.importance="+ app.importance);

                Integer processState = null;
                try {
                    processState = processStateField.getInt(app);
                } catch (Exception e) {
                    Log.e("GcmNotification", e.getMessage(), e);
                }
                // All four conditions must hold to skip the notification: foreground importance,
                // processState equal to 2, a process name equal to this package, and no keyguard.
                if (processState != null
                        && processState == 2
                        && app.processName.equals(this.getApplicationInfo().packageName)
                        && (!isLockScreen))
                {   //应用在前台
                    Log.i("GcmNotification", "app is running........");
                    return;
                }
            }
        }

        Log.i("GcmNotification", "From: " + message.getFrom());
        // 判断该消息是否有数据
        if (message.getData().size()> 0){
            Log.i("GcmNotification", "Message data payload: " + message.getData());
            // 数据为（key,value）map的形式
        }
        // 判断该消息是否有主体消息（包含主消息）
        if (message.getNotification() != null){
            Log.i("GcmNotification", "Message Notification Body: " + message.getNotification().getBody());
            // 这里只输出主消息

        }
        // The data map is forwarded, not the notification body, so pushes must carry body, id, nid
        // and src as data keys.
        GspNotificationAgent.getInstance().handleNotification(getApplicationContext(), message.getData());
    }

    @Override
    public void register(Context context) throws GspException
    {
        GcmMessageProvider.context = context;
    }

    @Override
    public void onDestroy(Context context)
    {
        return;
    }
}
