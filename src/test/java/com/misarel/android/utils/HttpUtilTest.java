/*
 * Tests HttpUtil against a LocalServer whose canned responses are keyed by path, whatever host the
 * URL names, and which records every request. The client is a static field built once, so it is
 * cleared by reflection before each test, and a game activity is started that the notification and
 * URL tests read from. The tests cover synchronous get, post and download, async calls that must
 * report on the main looper, connections returned after failures, APK downloads that resume,
 * follow redirects and check the package, URL opening through the package manager, URL building
 * and the proxy setting.
 */
package com.misarel.android.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import ch.boye.httpclientandroidlib.NameValuePair;

import com.misarel.android.PlainGameActivity;
import com.misarel.testutil.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private LocalServer server;
    private PlainGameActivity activity;
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        resetClient();
        activity = PlainGameActivity.start();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** HttpUtil builds its client once, with the proxy of that moment: each test starts a new one. */
    static void resetClient() throws Exception {
        Field f = HttpUtil.class.getDeclaredField("client");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * A minimal NameValuePair built from two strings, so post parameters need no concrete class
     * from the HTTP library.
     */
    static NameValuePair pair(String name, String value) {
        return new NameValuePair() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public String getValue() {
                return value;
            }
        };
    }

    @Test
    public void getAndPostReturnTheBody() throws Exception {
        server.answer("/hello", 200, "héllo");
        // A 204 with an empty body gives an empty string, not null.
        server.answer("/empty", 204, "");
        assertEquals("héllo", HttpUtil.get("http://game.example/hello"));
        assertEquals("", HttpUtil.get("http://game.example/empty"));
        assertEquals("héllo", HttpUtil.post("http://game.example/hello", pair("a", "1"), pair("b", "x y")));
        // The third recorded request (index 2) is this post; its pairs are form-encoded, with the
        // space in "x y" sent as '+'.
        assertEquals("a=1&b=x+y", server.requests.get(2).bodyText());
        assertEquals("POST", server.requests.get(2).method);
        assertEquals("", HttpUtil.post("http://game.example/empty", new byte[]{1, 2, 3}));
        // A byte-array body is sent unchanged and is the fourth recorded request.
        assertArrayEquals(new byte[]{1, 2, 3}, server.requests.get(3).body);
        try {
            HttpUtil.get("http://game.example/missing");
            fail();
        } catch (IOException e) {
            // A status outside the success range throws IOException, and its message names the
            // code.
            assertEquals("response code is 404", e.getMessage());
        }
    }

    @Test
    public void downloadPlainAndGzip() throws Exception {
        server.answer("/a.bin", 200, "0123456789");
        File file = tmp.newFile();
        List<Long> progress = new ArrayList<>();
        // The download returns the byte count, 10. The listener packs its two numbers as
        // sum*100+len, and the last call must carry 10 and 10, giving 10*100 + 10 = 1010.
        assertEquals(10, HttpUtil.download("http://cdn.example/a.bin", file.getPath(), (sum, len) -> progress.add(sum * 100 + len)));
        assertEquals("0123456789", new String(Files.readAllBytes(file.toPath())));
        assertEquals(Long.valueOf(1010), progress.get(progress.size() - 1));

        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write("packed text".getBytes());
        }
        server.answer("/b.gz", 200, gz.toByteArray()).headers.put("Content-Encoding", "gzip");
        // With the flag set, gzip is requested and the body is unpacked on the way to the file.
        // The second recorded request carries the Accept-encoding header.
        HttpUtil.download("http://cdn.example/b.gz", file.getPath(), true);
        assertEquals("packed text", new String(Files.readAllBytes(file.toPath())));
        assertEquals("gzip", server.requests.get(1).headers.get("Accept-encoding").get(0));

        try {
            // The path has no answer, and the download throws instead of writing anything.
            HttpUtil.download("http://cdn.example/none", file.getPath());
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void asyncResultsArriveOnTheGlThread() throws Exception {
        server.answer("/ok", 200, "fine");
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onSuccess(String content) {
                results.add((Looper.myLooper() == Looper.getMainLooper()) + " " + content);
            }

            @Override
            public void onError(int statusCode, String message, String detail) {
                results.add(statusCode + " " + message + " " + detail);
            }
        };
        // Each call is awaited before the next is made, so the order of results is fixed. Errors
        // arrive with the status code, a message and a detail, here 404, "status code is 404" and
        // "not found".
        HttpUtil.asyncGet(callback, "http://game.example/ok");
        awaitResults(1);
        HttpUtil.asyncGet(callback, "http://game.example/missing");
        awaitResults(2);
        HttpUtil.asyncPost(callback, "http://game.example/ok", pair("k", "v"));
        awaitResults(3);
        HttpUtil.asyncPost(callback, "http://game.example/missing", Collections.singletonList(pair("k", "v")));
        awaitResults(4);
        assertEquals(Arrays.asList("true fine", "404 status code is 404 not found", "true fine",
                "404 status code is 404 not found"), results);
        // Index 2 is the async post, after the two gets.
        assertEquals("k=v", server.requests.get(2).bodyText());
    }

    @Test
    public void failedRequestsGiveTheirConnectionsBack() throws Exception {
        // As many failures to one host as the pool keeps connections for it (20), then one that must get through.
        server.answer("/ok", 200, "fine");
        // If a failed request kept its pooled connection, the good request would wait for a free
        // one that never comes; within10s turns that hang into a test failure.
        for (int i = 0; i < 20; i++) {
            assertThrows(IOException.class, () -> HttpUtil.get("http://game.example/missing"));
        }
        assertEquals("fine", within10s(() -> HttpUtil.get("http://game.example/ok")));

        String file = tmp.newFile().getPath();
        for (int i = 0; i < 20; i++) {
            assertThrows(IOException.class, () -> HttpUtil.download("http://cdn.example/missing", file));
        }
        // The download returns 4, the length of "fine".
        assertEquals(Long.valueOf(4), within10s(() -> HttpUtil.download("http://cdn.example/ok", file)));
    }

    /** The call's result, on a thread of its own, failing the test if it does not end within 10 s. */
    private static <T> T within10s(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Thread thread = new Thread(task);
        // A daemon thread cannot keep the JVM alive if the call hangs, and it is interrupted on
        // timeout before the test fails.
        thread.setDaemon(true);
        thread.start();
        try {
            return task.get(10, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            thread.interrupt();
            throw new AssertionError("no connection left for the request");
        }
    }

    private void awaitResults(int count) throws InterruptedException {
        // Polls at most 1000 times, 10 ms apart (about 10 s), idling the main looper so posted
        // callbacks run, then asserts the exact count.
        for (int i = 0; i < 1000 && results.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(count, results.size());
    }

    /**
     * Progress is recorded with the total only, so a test can look for a report carrying the full
     * length.
     */
    private final DownloadApkCallback apkCallback = new DownloadApkCallback() {
        @Override
        public void onSuccess() {
            results.add("success");
        }

        @Override
        public void onError(int code) {
            results.add("error " + code);
        }

        @Override
        public void onProcess(long downloaded, long total) {
            results.add("process " + total);
        }
    };

    /**
     * The archive has one entry under the given name, holding 20000 random bytes from seed 1, so
     * the bytes are the same on every run. The entry name decides whether the package check
     * accepts the file.
     */
    static byte[] apk(String marker) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            out.putNextEntry(new ZipEntry(marker));
            byte[] data = new byte[20000];
            new Random(1).nextBytes(data);
            out.write(data);
        }
        return bytes.toByteArray();
    }

    @Test
    public void downloadApkResumesWithProgress() throws Exception {
        byte[] apk = apk("assets/clover.misarel.com.sign");
        File target = new File(tmp.getRoot(), "game.apk");
        // A .tmp file holding the first 1000 bytes stands for an interrupted download. The server
        // answers 206 with the rest, after a 400 ms pause.
        Files.write(new File(target.getPath() + ".tmp").toPath(), Arrays.copyOf(apk, 1000));
        server.answer("/game.apk", 206, Arrays.copyOfRange(apk, 1000, apk.length)).pauseMillis = 400;

        HttpUtil.downloadApk("http://cdn.example/game.apk", target.getPath(), apkCallback);
        // Progress reports the whole APK length, not just the 1000 bytes still missing.
        assertTrue(awaitLast("success").contains("process " + apk.length));
        // The resume asks for the range that starts after the 1000 bytes already on disk.
        assertEquals("bytes=1000-", server.requests.get(0).headers.get("Range").get(0));
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 9988 is the one the download is expected to post. Its content intent
        // must carry exactly these five flags.
        Notification n = shadowOf(nm).getNotification(9988);
        assertEquals("Clover", n.extras.getString(Notification.EXTRA_TITLE));
        int flags = shadowOf(n.contentIntent).getSavedIntent().getFlags();
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, flags);

        HttpUtil.downloadApk("http://cdn.example/game.apk", target.getPath(), apkCallback);
        // With the APK already complete, the second call reports success straight away, with no
        // progress.
        assertEquals(Collections.singletonList("success"), results); // already there

        // A server that ignores the range answers 200 with the whole file: it replaces the part.
        results.clear();
        File whole = new File(tmp.getRoot(), "whole.apk");
        Files.write(new File(whole.getPath() + ".tmp").toPath(), Arrays.copyOf(apk, 1000));
        server.answer("/whole.apk", 200, apk);
        HttpUtil.downloadApk("http://cdn.example/whole.apk", whole.getPath(), apkCallback);
        awaitLast("success");
        assertArrayEquals(apk, Files.readAllBytes(whole.toPath()));
    }

    @Test
    public void downloadApkFollowsRedirectsAndChecksThePackage() throws Exception {
        // /lost.apk redirects without a Location header, and /none.apk has no answer at all.
        server.answer("/old.apk", 302, "").headers.put("Location", "http://cdn2.example/new.apk");
        server.answer("/new.apk", 200, apk("assets/clover.misarel.com.sign"));
        server.answer("/broken.apk", 200, apk("assets/other"));
        server.answer("/lost.apk", 302, "");
        String dir = tmp.getRoot().getPath();
        HttpUtil.downloadApk("http://cdn.example/old.apk", dir + "/a.apk", apkCallback);
        awaitLast("success");
        // The second recorded request is the redirected fetch, made to another host with the same
        // server.
        assertEquals("/new.apk", server.requests.get(1).path());
        HttpUtil.downloadApk("http://cdn.example/broken.apk", dir + "/b.apk", apkCallback);
        // The wrong entry name fails the package check with 1000, and the downloaded file is
        // removed.
        awaitLast("error 1000");
        assertFalse(new File(dir, "b.apk").exists());
        HttpUtil.downloadApk("http://cdn.example/lost.apk", dir + "/c.apk", apkCallback);
        awaitLast("error 302");
        HttpUtil.downloadApk("http://cdn.example/none.apk", dir + "/d.apk", apkCallback);
        awaitLast("error 404");
    }

    private List<String> awaitLast(String expected) throws InterruptedException {
        // Waits while the list is empty or its last entry is progress, about 10 s at most. It then
        // checks the final entry, hands back a copy and clears the list for the next call.
        for (int i = 0; i < 1000 && (results.isEmpty() || results.get(results.size() - 1).startsWith("process")); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(expected, results.get(results.size() - 1));
        List<String> all = new ArrayList<>(results);
        results.clear();
        return all;
    }

    @Test
    public void opensOnlyUrlsThatAnAppHandles() {
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.browser";
        browser.activityInfo.name = "org.browser.Main";
        // Only a URL whose view intent the package manager resolves is opened. For the unknown
        // scheme both checks return false and no activity is started.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/x")), browser);
        assertTrue(HttpUtil.canOpenUrl("https://shop.example/x"));
        assertTrue(HttpUtil.openUri("https://shop.example/x"));
        assertEquals(Uri.parse("https://shop.example/x"), shadowOf(activity).getNextStartedActivity().getData());
        assertFalse(HttpUtil.canOpenUrl("nowhere://x"));
        assertFalse(HttpUtil.openUri("nowhere://x"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void urlBuilderEncodesValues() {
        // Values are form-encoded, so a space becomes '+' and '&' becomes %26. A null value gives
        // an empty value, and with no parameters no '?' is added.
        assertEquals("http://a.example/p?q=a+b%26c", new HttpUtil.URLBuilder("http://a.example/p").put("q", "a b&c").toString());
        assertEquals("http://a.example/p?k=", new HttpUtil.URLBuilder("http://a.example/p").put("k", null).toString());
        assertEquals("http://a.example/p", new HttpUtil.URLBuilder("http://a.example/p").toString());
    }

    @Test
    public void setProxyIsReadByTheClient() throws Exception {
        HttpUtil.setProxy(":" + server.port()); // no host: the setting is cleared
        assertNull(System.getProperty("http.proxyHost"));
        // The proxy is read only when the client is built, hence the reset. The request to an
        // unknown host then reaches the local server acting as the proxy.
        HttpUtil.setProxy("127.0.0.1:" + server.port());
        resetClient();
        server.answer("/p", 200, "via proxy");
        assertEquals("via proxy", HttpUtil.get("http://anywhere.example/p"));
    }
}
