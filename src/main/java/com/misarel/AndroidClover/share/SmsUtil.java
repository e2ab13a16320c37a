/*
 * Asks the user to confirm an SMS, sends it, and reports the outcome to an InvokeCallback on the
 * GL thread. sendAnimalTextMessage runs on the UI thread and gives up with onCancel when airplane
 * mode is on or the CHINA_MOBILE SIM check fails. Otherwise it shows a dialog whose texts come
 * from the locals map, and only the positive button reaches sendSms. sendSms registers a one-shot
 * receiver for the "sms_sent" action and passes a matching PendingIntent into the send call. It
 * turns the broadcast's result code into onSuccess with a new order id, or into onCancel.
 */
package com.misarel.AndroidClover.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import androidx.core.content.ContextCompat;

import com.misarel.android.InvokeCallback;
import com.misarel.android.MainActivityHolder;
import com.misarel.android.MetaInfo;
import com.misarel.android.operatorpayment.OrderIdGenerator;
import com.misarel.android.utils.DeviceStateChecker;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class SmsUtil {

    /**
     * Turned into a String with the platform default charset in sendSms; the result is the name of
     * the SmsManager method called by reflection.
     */
    private static byte[] sendMsg = new byte[]{115, 101, 110, 100, 84, 101, 120, 116, 77, 101, 115, 115, 97, 103, 101};

    public static void sendAnimalTextMessage(final String dest,final String content,
            @SuppressWarnings("rawtypes") final Map locals, final InvokeCallback callback) {
        MainActivityHolder.ACTIVITY.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Unlike the dialog handlers, this early exit calls callback.onCancel without a
                // null check, so callback must be non-null whenever the device check fails.
                if (DeviceStateChecker.getInstance().isAirPlaneModeOn()
                        || !DeviceStateChecker.getInstance().isSimCardAlready(MetaInfo.NetOperatorType.CHINA_MOBILE)) {
                    MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onCancel();
                        }
                    });

                    return;
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityHolder.ACTIVITY);
                // locals must supply String values under "title", "alert", "confirmLabel" and
                // "cancelLabel"; a value of another type makes the cast throw.
                builder.setTitle((String) locals.get("title"));
                builder.setMessage((String) locals.get("alert"));
                builder.setPositiveButton((String) locals.get("confirmLabel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendSms(dest, content,locals, callback);
                    }
                });

                builder.setNegativeButton((String) locals.get("cancelLabel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) {
                            MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onCancel();
                                }
                            });
                        }
                    }
                });

                // Dismissing the dialog with back or an outside tap also counts as a cancel.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (callback != null) {
                            MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onCancel();
                                }
                            });
                        }
                    }
                });

                builder.show();
            }
        });
    }

    public static void sendSms(String dest, String content,
                                @SuppressWarnings("rawtypes") final Map locals, final InvokeCallback callback) {
        // Handles a single broadcast and then unregisters itself. locals must also hold the
        // "failMsg" and "succeedMsg" toast texts.
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The system sets RESULT_OK on the sent broadcast when the message went out. Any
                // other code is reported as a cancel rather than an error.
                if (getResultCode() != Activity.RESULT_OK) {
                    DisplayUtil.toast((String) locals.get("failMsg"));

                    if (callback != null) {
                        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCancel();
                            }
                        });
                    }
                } else {
                    DisplayUtil.toast((String) locals.get("succeedMsg"));

                    if (callback != null) {
                        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                // The order id comes from OrderIdGenerator in this process and is
                                // returned as the only entry, under "orderId".
                                Map map=new HashMap();
                                String orderId= OrderIdGenerator.genOrderId();
                                map.put("orderId",orderId);
                                callback.onSuccess(map);
                            }
                        });
                    }
                }
                try {
                    // Caught because unregisterReceiver throws if the receiver is no longer
                    // registered.
                    MainActivityHolder.ACTIVITY.unregisterReceiver(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // Registered as not exported, so only broadcasts from inside the app reach it; the intent
        // below is limited to this package to match.
        ContextCompat.registerReceiver(MainActivityHolder.ACTIVITY, br, new IntentFilter("sms_sent"),
                ContextCompat.RECEIVER_NOT_EXPORTED);

        Intent sentIntent = new Intent("sms_sent");
        sentIntent.setPackage(MainActivityHolder.ACTIVITY.getPackageName());
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending "sms_sent" intent
        // from this app before a new one is created.
        PendingIntent pi = PendingIntent.getBroadcast(MainActivityHolder.ACTIVITY, 0, sentIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        SmsManager smsManager = SmsManager.getDefault();

        String sendMsgString = new String(sendMsg);
        try {
            // The method is looked up on the runtime class of the SmsManager with a signature of
            // three Strings and two PendingIntents. It is called with dest, null, content, the
            // sent intent and null. Any failure is only printed: then no broadcast arrives, so the
            // receiver stays registered and the callback is never called.
            Method method = smsManager.getClass().getMethod(sendMsgString, String.class, String.class, String.class, PendingIntent.class, PendingIntent.class);
            method.invoke(smsManager, dest, null, content, pi, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
