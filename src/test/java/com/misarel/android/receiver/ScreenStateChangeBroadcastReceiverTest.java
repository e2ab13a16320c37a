/*
 * Checks that the screen-state receiver turns system screen broadcasts into events on the shared
 * EventDispatchCenter. Listeners are added under the receiver's three event names, and the
 * receiver is registered in code with a filter that also admits battery-low. Four broadcasts are
 * sent, and after the main looper is idled only the three screen actions must have produced
 * events, in send order. The screen events carry null data, and battery-low passes the filter but
 * yields nothing.
 */
package com.misarel.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.misarel.android.utils.EventDispatchCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Screen on, off and unlock broadcasts become app events, dispatched by name. */
@RunWith(RobolectricTestRunner.class)
public class ScreenStateChangeBroadcastReceiverTest {

    @Test
    public void screenBroadcastsReachTheListenersOfTheirEventNames() {
        final List<String> heard = new ArrayList<>();
        EventDispatchCenter center = EventDispatchCenter.getInstance();
        // One listener serves two event names, so the recorded name shows which event fired.
        EventDispatchCenter.EventListener onOff = (name, data) -> heard.add("onOff " + name + " " + data);
        EventDispatchCenter.EventListener unlock = (name, data) -> heard.add("unlock " + name);
        center.addEventListener(ScreenStateChangeBroadcastReceiver.SCREEN_ON, onOff);
        center.addEventListener(ScreenStateChangeBroadcastReceiver.SCREEN_OFF, onOff);
        center.addEventListener(ScreenStateChangeBroadcastReceiver.USER_PRESENT, unlock);

        // Registered in code, as the game activity does in onResume.
        Context app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Battery-low is let through the filter so that the test shows the receiver itself drops
        // actions it has no event for.
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        ScreenStateChangeBroadcastReceiver receiver = new ScreenStateChangeBroadcastReceiver();
        app.registerReceiver(receiver, filter);

        for (String action : new String[]{Intent.ACTION_SCREEN_OFF, Intent.ACTION_BATTERY_LOW,
                Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT}) {
            app.sendBroadcast(new Intent(action));
        }
        // Broadcasts are queued on the main looper and are not delivered until it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[onOff ScreenStateChangeBroadcastReceiver.SCREEN_OFF null, "
                + "onOff ScreenStateChangeBroadcastReceiver.SCREEN_ON null, "
                + "unlock ScreenStateChangeBroadcastReceiver.USER_PRESENT]", heard.toString());

        // The receiver is removed from the application context once the checks are done.
        app.unregisterReceiver(receiver);
    }
}
