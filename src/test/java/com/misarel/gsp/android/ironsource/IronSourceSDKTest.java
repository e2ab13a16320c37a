/*
 * Checks that IronSourceSDK initialises at most once and that showing a rewarded video with no ad
 * loaded reports a failure to the Lua callback on the GL thread. setUp resets the static isInited
 * flag, sets a DialogHostActivity as the main activity and replaces the AsyncTask executor so init
 * tasks run inline and are counted. Video events are queued on the host's GL tasks and reach the
 * callback only when runGlTasks drains them.
 */
package com.misarel.gsp.android.ironsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.misarel.testutil.DialogHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Rewarded video as MainActivity and Lua drive it, over the stand-in that has no ad. */
@RunWith(RobolectricTestRunner.class)
public class IronSourceSDKTest {
    private final List<String> events = new ArrayList<>();
    private DialogHostActivity host;
    /**
     * Tasks that passed through the replaced AsyncTask executor.
     */
    private int initTasks;

    /**
     * Records each event as a short string, so the expected order can be compared as a list.
     */
    private final RewardedVideoCallback luaCallback = new RewardedVideoCallback() {
        @Override public void onStarted() { events.add("started"); }
        @Override public void onEnded() { events.add("ended"); }
        @Override public void onOpened() { events.add("opened"); }
        @Override public void onClosed() { events.add("closed"); }
        @Override public void onStartedLog(String placeId) { events.add("startedLog"); }
        @Override public void onShowFailed(int errorCode, String errorMessage) {
            events.add("showFailed " + errorCode + " " + errorMessage);
        }
    };

    @Before
    public void setUp() throws Exception {
        // A new process: the SDK is not inited yet.
        Field inited = IronSourceSDK.class.getDeclaredField("isInited");
        inited.setAccessible(true);
        ((AtomicBoolean) inited.get(null)).set(false);
        host = Robolectric.buildActivity(DialogHostActivity.class).setup().get();
        IronSourceSDK.setMainActivity(host);
        // Each task bumps the count and runs on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            initTasks++;
            task.run();
        });
    }

    @Test
    public void initOnceThenShowWithoutAdFailsToLuaOnGlThread() {
        IronSourceSDK.initSDK();
        shadowOf(Looper.getMainLooper()).idle();
        // The second initSDK starts no task, so the count stays at 1.
        IronSourceSDK.initSDK();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, initTasks);

        RewardedVideoListenerImpl.updateVideoCallback(luaCallback);
        IronSourceSDK.showVideo();
        assertTrue(events.isEmpty());
        // showVideo only queues the failure; runGlTasks returns how many queued tasks it ran.
        assertEquals(1, host.runGlTasks());
        assertEquals(List.of("showFailed 1 Rewarded Video - No ads to show"), events);

        // Cleared after the event was posted: the callback it was posted for still gets it.
        IronSourceSDK.showVideo();
        RewardedVideoListenerImpl.updateVideoCallback(null);
        assertEquals(1, host.runGlTasks());
        // Two events show the queued failure still went to luaCallback despite the clear.
        assertEquals(2, events.size());

        // A cleared callback gets nothing more.
        IronSourceSDK.showVideo();
        // With no callback set, showVideo queues nothing, so no task runs.
        assertEquals(0, host.runGlTasks());
    }
}
