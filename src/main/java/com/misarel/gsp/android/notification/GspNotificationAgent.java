/*
 * Bridges push messages to the Android status bar and reports push tokens to a server. The
 * constructor asks the environment bridge for a message provider and registers it only when the
 * dynamic config value "notification.is_open" equals "true", ignoring case. init then fetches the
 * Firebase token for the GCM provider and stores it locally. Incoming data maps reach
 * handleNotification, which reports a receive event to GspDcAgent when id and body are non-empty.
 * It then builds a notification that opens the app's launch activity, with the message fields as
 * extras. registerGsp posts a signed app, user and token triple to a given URL.
 */
package com.misarel.gsp.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.GspLocalStorage;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.R;
import com.misarel.gsp.android.config.GspDynamicConfigManager;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.notification.gcm.GcmMessageProvider;
import com.misarel.gsp.android.utils.HttpUtils;
import com.misarel.gsp.android.utils.SecretUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class GspNotificationAgent
{

    /**
     * Provider kinds; nothing in this class reads them.
     */
    public static enum TYPE {
        GCM,
        GCN
    }

    private GSPMessageProvider messageProvider;

    public GSPMessageProvider getMessageProvider()
    {
        return messageProvider;
    }

    /**
     * The provider is created before the config check, so getMessageProvider, init and destroy
     * still have a provider when the early return skips registration.
     */
    public GspNotificationAgent(GspEnvironment env) throws GspException
    {
        Log.d("GspNotification", ">>>>>GspNotificationAgent(GspEnvironment environment) start >>>>>");
        messageProvider = env.getBridge().createMessageProvider();

        //动态配置没有开启gcm，直接return
        if (!"true".equalsIgnoreCase(GspDynamicConfigManager.getInstance().getAttribute("notification.is_open"))) {
            // With the flag off, the provider's register is never called and the closing debug log
            // is not written.
            return;
        }

        messageProvider.register(env.getApplication());
        Log.d("GspNotification", ">>>>>GspNotificationAgent(GspEnvironment environment) end >>>>>");
    }

    /**
     * Returns the agent held by the GspEnvironment singleton rather than creating one.
     */
    public static GspNotificationAgent getInstance()
    {
        return GspEnvironment.getInstance().getNotificationAgent();
    }
    public void destroy(Context context)
    {
        messageProvider.onDestroy(context);
    }

    /**
     * Runs only for a GcmMessageProvider. The token arrives asynchronously on the listener, so the
     * stored value is written some time after init returns. A failed task is only logged and
     * leaves any stored token unchanged. The key is the same one GcmMessageProvider.onNewToken
     * writes, so whichever path runs last wins.
     */
    public void init(final GspEnvironment environment)
    {
        if (messageProvider != null &&
                messageProvider instanceof GcmMessageProvider) {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.i("GcmNotification", "FirebaseMessaging getToken failed.");
                                return;
                            }
                            // 获取 FCM 注册 token
                            String token = task.getResult();
                            Log.i("GcmNotification", "GspNotificationAgent(), GCM Token is " + token);
                            if (token != null) {
                                GspLocalStorage.setStringValueByKey(environment.getApplication(), GspLocalStorage.KEY.gcm_notification_token, token);
                            }

                        }
                    });
        }
    }

    /**
     * Reads body, id, nid and src from the push data. The receive point is reported under
     * "<id>_<nid>", with src as a dimension, only when id and body are both non-empty. The
     * notification is generated in every case.
     */
    public void handleNotification(Context context, Map<String, String> map)
    {

        String msg = map.get("body");
        String id = map.get("id");
        String nid = map.get("nid");
        String src = map.get("src");

        if (id!= null && msg != null && id.length() > 0 && msg.length() > 0) {
            Log.d("GspNotification", "start dc 88 point");
            Map<String, String> dimension = new HashMap<String, String>();
            dimension.put("src", src);
            GspDcAgent.getInstance().dcReceiveNotification_88(id + "_" + nid, dimension);
            Log.d("GspNotification", "end dc 88 point");
        }

        generateNotification(context, msg, id, nid, src);
    }



    private void generateNotification(Context context, String msg, String id, String nid, String src) {
        // The result is discarded; the title below calls getAppName again.
        GspMetaInfo.getAppName(context);
        int icon = GspMetaInfo.getIcon(context);
        int smallicon = R.drawable.smallicon;

        long when = System.currentTimeMillis();
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Launch intent of this app's own package. The four push fields travel as extras so the
        // opened activity can read them.
        Intent notificationIntent = context.getPackageManager().getLaunchIntentForPackage(context.getApplicationInfo().packageName);
        Bundle mBundle = new Bundle();
        mBundle.putString("id", id);
        mBundle.putString("nid", nid);
        mBundle.putString("msg", msg);
        mBundle.putString("src", src);
        notificationIntent.putExtras(mBundle);

        //取nid第一段去掉前5位作为notificationId
        int notificationId = Integer.parseInt(nid.split("_")[0].substring(5));
        // Example of the id derived above: nid "abcde42_7" gives "abcde42", then "42", then 42. A
        // nid whose first segment lacks five leading characters followed by digits makes substring
        // or parseInt throw. The id is both the PendingIntent request code and the notification
        // id, so a push with the same first segment replaces the earlier notification, and
        // FLAG_UPDATE_CURRENT replaces its extras.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                notificationId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(context) //
                .setContentTitle(GspMetaInfo.getAppName(context)) //
                .setContentText(msg) //
                .setSmallIcon(smallicon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), icon)) //
                .setWhen(when) //
                .setContentIntent(contentIntent) //
                .build();
        // Default sound, vibration and lights.
        notification.defaults = Notification.DEFAULT_ALL;
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(notificationId, notification);

    }

    /**
     * The signature "s" is the first 10 characters of SecretUtils.getMD5Str over appId, userId,
     * token and key concatenated in that order; the key itself is never sent. The post runs
     * synchronously on the calling thread. An IOException is only logged, so the caller cannot
     * tell whether registration succeeded.
     */
    public void registerGsp(String url, String appId, String userId,  String token, String key) {

        Map<String, String> map = new HashMap<String, String>();
        map.put("a", appId);
        map.put("u", userId);
        map.put("t", token);
        String suffix = SecretUtils.getMD5Str(appId + userId + token + key).substring(0, 10);
        map.put("s", suffix);

        try {
            String result = HttpUtils.stringFromPost(url, map);
            Log.d("GcmNotification", "GspNotificationSendToken registerGsp result=" + result);
        } catch (IOException e) {
            Log.d("GcmNotification", "IOException=" + e.toString());
        }
    }
}
