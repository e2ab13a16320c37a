/*
 * Watches the SMS content provider and hands the body of the newest inbox message to a registered
 * callback on the UI thread. register must run first. It takes the activity from
 * MainActivityHolder, stores the callback and subscribes this observer to the whole SMS tree.
 * onChange then queries through that same activity, and unRegister detaches the observer again.
 */
package com.misarel.AndroidClover;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.misarel.android.InvokeCallback;
import com.misarel.android.MainActivityHolder;
import com.misarel.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class SMSObserver extends ContentObserver
{
    static final String LOG_TAG = SMSObserver.class.getSimpleName();
    public static final String URI = "content://sms/";
    public static final String SMS_URI_INBOX = "content://sms/inbox";

    //the registered listening callback
    private InvokeCallback callback;

    private Activity activity;

    /**
     * Passed to the ContentObserver constructor, so change notifications are delivered through it;
     * its handleMessage does nothing with messages.
     */
    public static Handler myHandler = new Handler(){
        public void handleMessage(Message msg){
        }
    };

    public SMSObserver()
    {
        super( myHandler);
    }

    @Override
    public void onChange(boolean selfChange)
    {
        super.onChange(selfChange);
        LogUtils.i(LOG_TAG ,"new sms coming!!!!!!!!!!!!");

        // Any change anywhere under the SMS tree triggers this query. The body passed on is
        // therefore the newest inbox message at that moment, not necessarily the row that changed.
        final List<String> msgs = getSmsInfo(Uri.parse(SMS_URI_INBOX), activity);

        if(msgs.size() > 0)
        {
            LogUtils.i(LOG_TAG ,"new coming sms: "+ msgs.get(0));
            if(null != callback) {
                // The callback is posted to the activity's UI thread rather than called directly
                // from onChange.
                activity.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        callback.onSuccess(msgs.get(0));
                    }
                });
            }
        }
    }

    public void register(InvokeCallback cb)
    {
        activity = MainActivityHolder.ACTIVITY;
        callback = cb;
        activity.getContentResolver().registerContentObserver(Uri.parse(URI),true,this);
    }

    public void unRegister()
    {
        activity.getContentResolver().unregisterContentObserver(this);
    }

    private List<String> getSmsInfo(Uri uri, Activity activity)
    {
        List<String> smsInfoList = new ArrayList<String>();

        // query box info
        final String[] projection = new String[] { "_id",
                "address", "person",
                "body", "date", "type", };

        // query inbox
        Cursor cur = activity.getContentResolver().query(uri, projection,
                null , null , "date desc limit 10");

        // Rows come back newest first by date, but only the first row's body is read, so the list
        // holds zero or one element. A null cursor or an empty inbox gives an empty list, which
        // onChange treats as nothing to report.
        if (cur != null)
        {
            // get sms content
            int index_Content = cur.getColumnIndex("body");

            if (cur.moveToFirst())
            {
                smsInfoList.add(cur.getString(index_Content));
            }

            cur.close();
        }
        LogUtils.i(LOG_TAG ,"smsInfoList.size()=" + smsInfoList.size());
        return smsInfoList;
    }
}
