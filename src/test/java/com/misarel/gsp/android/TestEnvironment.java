package com.misarel.gsp.android;

import com.misarel.gsp.android.exception.GspException;

import org.robolectric.RuntimeEnvironment;

/**
 * Tests share one class loader, so the environment singleton outlives the Application of the test
 * that made it: each test that needs it builds it afresh on its own Application.
 */
public class TestEnvironment {
    public static GspEnvironment fresh() throws GspException {
        reset();
        return GspEnvironment.create(RuntimeEnvironment.getApplication());
    }

    /** As in a new process: no environment yet. */
    public static void reset() {
        BasicEnvironment.instance = null;
    }
}
