package com.misarel.gsp.android;

import com.misarel.gsp.android.dc.GspDcAgent;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Timer;

/**
 * Tests share one class loader, so the environment singleton outlives the Application of the test
 * that made it: each test that needs it builds it afresh on its own Application. A test that
 * reports events answers the DC upload with a LocalServer.
 */
public class TestEnvironment {
    public static GspEnvironment fresh() throws Exception {
        reset();
        GspEnvironment env = GspEnvironment.create(RuntimeEnvironment.getApplication());
        // The configured DC node is reached over http here, through the proxy setting.
        Field dcUrl = GspDcAgent.class.getDeclaredField("dcUrl");
        dcUrl.setAccessible(true);
        dcUrl.set(env.getDcAgent(), "http://nadclog.studio-intl.example/restapi.php");
        return env;
    }

    /**
     * As in a new process: no environment yet. The timers of the old one (the payment supplement
     * checker, the DC heartbeat and flush) stop, as they end with their process on a device;
     * otherwise they would run on and find no environment.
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
