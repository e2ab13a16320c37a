/*
 * Checks what MainApplication does when its process starts: it reads StartupConfig, switches its
 * log on, sets the platform and builds the one GspEnvironment. A process other than the main one
 * builds nothing. Robolectric has already started the application, so the first test resets the
 * environment and calls onCreate again to watch the build. The second test fakes a :push process
 * around MainAppWrapper and restores an environment afterwards.
 */
package com.misarel.AndroidClover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;
import android.util.Log;

import com.misarel.android.MainActivityHolder;
import com.misarel.android.platform.PlatformType;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.TestEnvironment;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.he.GspBridgeForHe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void processStartReadsConfigAndBuildsTheEnvironment() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The test application is the app's own MainApplication.
        assertTrue(app instanceof MainApplication);
        // The config switched the app's own log on before onCreate logged.
        assertTrue(logged("MainApplication onCreate begin"));
        // Platform name and GSP app id come from the startup config, and the platform type follows
        // from them.
        assertEquals("heglobal", StartupConfig.getPlatformName());
        assertEquals("1001", StartupConfig.getGspAppId());
        assertSame(PlatformType.HE_GLOBAL, MainActivityHolder.PLATFORM);

        // Tests share one process, so the environment of this start is rebuilt as in a new one.
        TestEnvironment.reset();
        // onCreate builds the environment: the bridge for the he platform, a data agent labelled
        // heglobal, and two payment channels.
        app.onCreate();
        GspEnvironment env = GspEnvironment.getInstance();
        assertSame(app, env.getApplication());
        assertTrue(env.getBridge() instanceof GspBridgeForHe);
        assertEquals("heglobal", env.getDcAgent().getPlatform());
        assertEquals(2, env.getPaymentDynamicConfigManager().getChannels().length);

        // Creating a second environment throws GspException.
        try {
            GspEnvironment.create(app);
            fail("a second environment was created");
        } catch (GspException expected) {
        }
        // A repeated onCreate keeps the existing environment instead of failing or replacing it.
        app.onCreate();
        assertSame(env, GspEnvironment.getInstance());
    }

    @Test
    public void otherProcessesDoNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The only running process is <package>:push with this pid, so the app sees itself as the
        // push process.
        ActivityManager.RunningAppProcessInfo push = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName() + ":push", Process.myPid(), null);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(push));
        TestEnvironment.reset();

        // The wrapper is attached and then created by hand, the order the system uses, and here it
        // must build nothing.
        MainAppWrapper wrapper = new MainAppWrapper(app);
        wrapper.attachBaseContext(app.getBaseContext());
        wrapper.onCreate();

        try {
            // getInstance throws when no environment has been built.
            GspEnvironment.getInstance();
            fail("the environment was built in another process");
        } catch (RuntimeException expected) {
        }
        // Later tests expect an environment, as after any start.
        TestEnvironment.fresh();
    }

    /**
     * Matches INFO entries by prefix, because the logged line may carry more after the message.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.type == Log.INFO && item.msg.startsWith(message)) {
                return true;
            }
        }
        return false;
    }
}
