/*
 * Turns an alarm broadcast into a status-bar notification that opens MainActivity. Title, body and
 * notification id come from intent extras. The intent's data, written as "typeId:timeStamp", is
 * split to report the notification's arrival through GspDcAgent and to tell MainActivity which
 * notification launched it.
 */
package com.misarel.AndroidClover.share;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.misarel.AndroidClover.MainActivity;
import com.misarel.AndroidClover.R;
import com.misarel.android.utils.LogUtils;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.dc.GspDcAgent;

public class AlarmManagerReceiver extends BroadcastReceiver
{
    public static final String TAG = AlarmManagerReceiver.class.getSimpleName();

    public static final String TITLE_KEY = "title_key";
    public static final String BODY_KEY = "body_key";
    public static final String ID_KEY = "id_key";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG,"onReceive");
        int typeId = 0;
        String timeStamp = null;
        String title = intent.getStringExtra(TITLE_KEY);
        String body = intent.getStringExtra(BODY_KEY);
        int notifyId = intent.getIntExtra(ID_KEY,0);
        Uri uri=intent.getData();
        if(null != uri)
        {
            // For data "3:90", split gives ["3","90"]: typeId becomes 3, timeStamp becomes "90",
            // and the report key is the game user id followed by "-90-3". A failure is only
            // printed and the notification is still shown. With data "3" alone, typeId is already
            // 3 when split[1] throws, so timeStamp stays null.
            String split[]=uri.toString().split(":");
            try {
                typeId = Integer.parseInt(split[0]);
                timeStamp = split[1];
                String reportKey = GspMetaHive.getInstance().getGameUserId() +"-"+ timeStamp +"-"+typeId;
                GspDcAgent.getInstance().dcReceiveNotification_88(reportKey);
                LogUtils.i(TAG,"MainActivity=onResume=sendReceiveNotiInfo==typeId:"+typeId+"------timeStamp:"+timeStamp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Intent resultIntent = new Intent(context, MainActivity.class);
        // Extras are added only when some part of the data was parsed; otherwise MainActivity gets
        // no notiFlag.
        if(typeId != 0 || timeStamp != null){
            resultIntent.putExtra("notiFlag",true);
            resultIntent.putExtra("typeId",typeId);
            resultIntent.putExtra("timeStamp",timeStamp);
        }

        // notifyId serves both as this request code and as the notification id below. With
        // FLAG_UPDATE_CURRENT, a later alarm with the same id replaces the extras of the earlier
        // pending intent, and its notification replaces the earlier one.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context,notifyId, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(context).setSmallIcon(R.drawable.smallicon)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(resultPendingIntent) // 与它相关联的 PendingIntent
                .setAutoCancel(true) // 当通知被查看后，自动删除
                .setWhen(System.currentTimeMillis());
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notification.defaults = Notification.DEFAULT_SOUND;
        nm.notify(notifyId, notification);
    }
}
