package com.misarel.gsp.android;

import com.misarel.gsp.android.dc.GspDcAgent;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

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

    /** As in a new process: no environment yet. */
    public static void reset() {
        BasicEnvironment.instance = null;
    }
}
