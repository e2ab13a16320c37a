/*
 * Checks that a 204 answer with no content comes back from stringFromUrlWithoutCheck as an empty
 * string. The host is never resolved, because LocalServer's proxy setting routes the request to
 * itself.
 */
package com.misarel.gsp.android.utils;

import static org.junit.Assert.assertEquals;

import com.misarel.testutil.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    @Test
    public void anAnswerWithNoContentIsEmpty() throws Exception {
        try (LocalServer server = new LocalServer()) {
            // An empty body makes LocalServer send a length of -1, meaning no response body at
            // all.
            server.answer("/ping", 204, "");
            assertEquals("", HttpUtils.stringFromUrlWithoutCheck("http://api.example/ping"));
        }
    }
}
