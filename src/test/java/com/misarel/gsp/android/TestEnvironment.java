package com.misarel.gsp.android;

import com.misarel.gsp.android.dc.GspDcAgent;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;

/**
 * Tests share one class loader, so the environment singleton outlives the Application of the test
 * that made it. A test that needs it gets the one its own Application made at start, or, when an
 * earlier test's Application holds the slot, one built afresh on its own. A test that reports
 * events answers the DC upload with a LocalServer.
 */
public class TestEnvironment {
    public static GspEnvironment fresh() throws Exception {
        if (BasicEnvironment.instance == null || BasicEnvironment.instance.getApplication() != RuntimeEnvironment.getApplication()) {
            reset();
            GspEnvironment.create(RuntimeEnvironment.getApplication());
        }
        GspEnvironment env = GspEnvironment.getInstance();
        // The configured DC node is reached over http here, through the proxy setting.
        Field dcUrl = GspDcAgent.class.getDeclaredField("dcUrl");
        dcUrl.setAccessible(true);
        dcUrl.set(env.getDcAgent(), "http://nadclog.studio-intl.example/restapi.php");
        return env;
    }

    /**
     * As in a new process: no environment yet. The timers of the old one (the payment supplement
     * checker, the DC heartbeat and flush) stop, as they end with their process on a device;
     * otherwise they would run on and find no environment. Its listeners stay on its Application,
     * so an activity started after this on that same Application would meet the stopped timers.
     */
    public static void reset() throws Exception {
        BasicEnvironment old = BasicEnvironment.instance;
        if (old != null) {
            for (Object listener : (List<?>) read(old.getApplicationLifeCycle(), ApplicationLifeCycle.class, "applicationEventListeners")) {
                for (Field f : listener.getClass().getDeclaredFields()) {
                    if (f.getType() == AppTaskManager.class) {
                        f.setAccessible(true);
                        ((Timer) read(f.get(listener), AppTaskManager.class, "timer")).cancel();
                    }
                }
            }
            ((Timer) read(old.getDcAgent(), GspDcAgent.class, "dcTimer")).cancel();
        }
        BasicEnvironment.instance = null;
    }

    private static Object read(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
