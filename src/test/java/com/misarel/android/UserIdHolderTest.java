/*
 * Checks that UserIdHolder.setUserId stores the id in GspMetaHive and GspLocalStorage and, when a
 * push token is stored, registers it with the notification endpoint served by LocalServer. The
 * server answers with a success JSON. The tests parse the form body it records and check each
 * field.
 */
package com.misarel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.misarel.gsp.android.GspLocalStorage;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.TestEnvironment;
import com.misarel.testutil.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UserIdHolderTest {
    private LocalServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        server.answer("/notification/register", 200, "{\"result\":\"success\"}");
        TestEnvironment.fresh();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void userIdRegistersTheStoredPushToken() throws Exception {
        GspLocalStorage.setStringValueByKey(app, GspLocalStorage.KEY.gcm_notification_token, "tok-1");

        UserIdHolder.setUserId("u42");

        assertEquals("u42", GspMetaHive.getInstance().getGameUserId());
        assertEquals("u42", GspLocalStorage.getStringValueByKey(app, GspLocalStorage.KEY.metahive_game_userid));
        assertEquals(1, server.requests.size());
        Map<String, String> form = form(server.requests.get(0).bodyText());
        assertEquals("1001", form.get("a"));
        assertEquals("u42", form.get("u"));
        assertEquals("tok-1", form.get("t"));
        // The signature is the first ten hex digits of the MD5 of a, u, t and a fixed key joined
        // with no separator, here of "1001u42tok-1clover_notification_key"; %032x keeps leading
        // zeros, so the prefix always has ten digits.
        String md5 = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest("1001u42tok-1clover_notification_key".getBytes("UTF-8"))));
        assertEquals(md5.substring(0, 10), form.get("s"));
    }

    @Test
    public void withoutTokenNothingIsSentAndEmptyIdIsRefused() {
        UserIdHolder.setUserId("u7");
        // The id is read back from storage as well, so it was stored even without a token.
        assertEquals("u7", GspMetaHive.getInstance().getGameUserIdInStorage());
        assertTrue(server.requests.isEmpty());

        try {
            UserIdHolder.setUserId("");
            fail("an empty user id was taken");
        } catch (IllegalArgumentException expected) {
        }
        // The refused empty id leaves the earlier id in place.
        assertEquals("u7", GspMetaHive.getInstance().getGameUserId());
    }

    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            // Splitting at the first '=' keeps any '=' that appears inside a value; only values
            // are URL-decoded, while keys are taken as sent.
            String[] kv = pair.split("=", 2);
            fields.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        return fields;
    }
}
