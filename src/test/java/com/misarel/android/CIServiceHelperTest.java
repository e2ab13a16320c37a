/*
 * Runs CIServiceHelper's background poll against a LocalServer and checks what it sends and shows.
 * Each test starts a plain game activity, initialises MetaInfo and clears the helper's and
 * HttpUtil's static singletons. It then waits with await, which idles the main looper while
 * polling so that dialogs posted from the service thread appear. The first test follows one full
 * pass: device id, crash and log uploads, then a newer version offered and installed through the
 * file provider. The second test cuts the server away, checks that the failure is logged and the
 * files kept, then checks that stopping ends the loop.
 */
package com.misarel.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.misarel.android.utils.FileUtils;
import com.misarel.testutil.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CIServiceHelperTest {
    private PlainGameActivity activity;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        activity = PlainGameActivity.start();
        MetaInfo.init(activity.getApplication());
        server = new LocalServer();
        // Both fields are static, so clearing them gives each test a new helper and a new HTTP
        // client.
        reset(CIServiceHelper.class, "instance");
        reset(com.misarel.android.utils.HttpUtil.class, "client");
        // The file provider finds its roots in this test's folders.
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
    }

    @After
    public void tearDown() throws InterruptedException {
        // Stopping alone can leave the thread asleep; interrupting and joining ends it before the
        // next test clears the singletons.
        CIServiceHelper.getInstance().stopService();
        Thread thread = serviceThread();
        if (thread != null) {
            thread.interrupt();
            thread.join(2000);
        }
        server.close();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void reset(Class<?> type, String name) throws Exception {
        field(type, name).set(null, null);
    }

    /** The service's thread; interrupting it cuts its 10 s sleep short. */
    private static Thread serviceThread() {
        // A thread belongs to the service when any frame of its stack is CIServiceHelper.run; the
        // method returns null if no such thread is alive.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                if (e.getClassName().equals(CIServiceHelper.class.getName()) && e.getMethodName().equals("run")) return t;
            }
        }
        return null;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 tries of 10 ms each, about ten seconds, idling the main looper every time;
        // the final assert fails the test if the condition never held.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private long requests(String path) {
        // Counts the recorded requests whose path equals the given one exactly.
        return server.requests.stream().filter(r -> r.path().equals(path)).count();
    }

    @Test
    public void reportsLogsAndOffersTheNewVersion() throws Exception {
        File trace = new File(MetaInfo.getFilesDir(), "a.stacktrace");
        FileUtils.writeStringToFile(trace, "java trace");
        String md5 = FileUtils.getFileMd5(trace);
        File dump = new File(MetaInfo.getCrashLogDir(), "n.dmp");
        File crash = new File(MetaInfo.getCrashLogDir(), "ANDROID_JAVA_1.crash");
        dump.getParentFile().mkdirs();
        FileUtils.writeStringToFile(dump, "native dump");
        FileUtils.writeStringToFile(crash, "java crash");
        for (String path : new String[]{"/create_udid.php", "/log_java_crash.php", "/log.php"}) server.answer(path, 200, "ok");
        // A version other than the installed one makes the service offer an update.
        server.answer("/latestversion_session.php", 200, "2.0");
        String pkg = activity.getPackageName();
        server.answer("/projects/" + pkg + "/2.0/" + pkg + ".apk", 200, "apk bytes");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        ApplicationHelper.startCiService(activity, "http://ci.example");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The first request registers the device, with project and mac query parameters.
        assertTrue(server.requests.get(0).uri.contains("/create_udid.php?project=" + pkg + "&mac="));
        LocalServer.Request javaCrash = server.requests.get(1);
        // The .stacktrace file is uploaded first, named by its MD5 and sent as the body.
        assertTrue(javaCrash.uri.contains("file=java.crash." + md5 + ".log"));
        assertEquals("java trace", javaCrash.bodyText());
        // The dump and the crash file each go to /log.php in either order, so the name prefix is
        // checked against the body: the native dump as android.crash., the other as java.crash.
        for (LocalServer.Request log : server.requests.subList(2, 4)) {
            assertTrue(log.uri.contains(log.bodyText().equals("native dump") ? "&file=android.crash." : "&file=java.crash."));
        }
        assertEquals(2, requests("/log.php"));
        // Every uploaded file is deleted once sent.
        assertFalse(trace.exists() || dump.exists() || crash.exists());

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button starts the download; the test waits until an activity has been
        // started.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The grant flag lets the installer read the content URI, and reading that URI through the
        // resolver gives back the downloaded bytes.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertEquals("apk bytes", new String(in.readAllBytes()));
        }
        // in the app's own folder, not on the shared storage
        assertEquals("apk bytes", FileUtils.readFileToString(MetaInfo.getFilesDir() + "/tmp/poseidon/" + pkg + ".apk"));
    }

    @Test
    public void anUnreachableServerIsLoggedAndPollingGoesOnUntilStopped() throws Exception {
        String port = System.getProperty("http.proxyPort");
        server.close(); // nothing listens there any more
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        File crash = new File(MetaInfo.getCrashLogDir(), "ANDROID_JAVA_1.crash");
        crash.getParentFile().mkdirs();
        FileUtils.writeStringToFile(crash, "trace");
        CIServiceHelper ci = CIServiceHelper.init(activity, "http://ci.example");
        ci.startService();
        // The failed version check is logged, and the failed upload leaves the crash file in
        // place.
        await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("Unable to download latest version")));
        assertTrue(crash.exists()); // kept for the next try

        server = new LocalServer();
        // Cleared so that a new HttpUtil client is built for the new server.
        reset(com.misarel.android.utils.HttpUtil.class, "client");
        server.answer("/latestversion_session.php", 200, "1.0"); // the installed version: nothing to offer
        Thread thread = serviceThread();
        // Interrupting cuts the wait short, so the next poll runs at once.
        thread.interrupt();
        await(() -> requests("/latestversion_session.php") == 1);
        // An answer equal to the installed version shows no dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);

        ci.stopService();
        assertTrue(ci.isServiceStop());
        thread.interrupt();
        // After the stop, one more interrupt wakes the loop, which must then exit; the single
        // recorded version check shows that no poll ran after the stop.
        thread.join(2000);
        assertFalse(thread.isAlive());
        assertEquals(1, requests("/latestversion_session.php"));
    }
}
