/*
 * Turns the system screen-on, screen-off and user-present broadcasts into app events. onReceive
 * logs each action and forwards a matching event name to the EventDispatchCenter singleton with no
 * payload, and it ignores any other action.
 */
package com.misarel.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.misarel.android.utils.EventDispatchCenter;
import com.misarel.android.utils.LogUtils;

/**
 * 接收屏幕状态变化的广播.
 */
public class ScreenStateChangeBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "ScreenStateChangeBroadcastReceiver";

    /**
     * Event names handed to EventDispatchCenter, separate from the Intent action strings they
     * mirror; they are static but not final, so a reassignment changes what every later dispatch
     * sends.
     */
    public static String SCREEN_ON = "ScreenStateChangeBroadcastReceiver.SCREEN_ON";
    public static String SCREEN_OFF = "ScreenStateChangeBroadcastReceiver.SCREEN_OFF";

    /**
     * Event dispatched when the user unlocks the device.
     */
    public static String USER_PRESENT = "ScreenStateChangeBroadcastReceiver.USER_PRESENT";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtils.d(TAG, "action:" + action);
        // Comparing from the constant side keeps a null action from throwing; such an action just
        // falls through all three branches.
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            EventDispatchCenter.getInstance().dispatchEvent(SCREEN_ON, null);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            EventDispatchCenter.getInstance().dispatchEvent(SCREEN_OFF, null);
        } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
            EventDispatchCenter.getInstance().dispatchEvent(USER_PRESENT, null);
        }
    }

}
