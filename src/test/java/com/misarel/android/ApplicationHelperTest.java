package com.misarel.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.misarel.android.utils.FileUtils;
import com.misarel.testutil.ExitTrap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ApplicationHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final File dataDir = app.getFilesDir().getParentFile();
    private final String apk = app.getApplicationInfo().sourceDir;

    @After
    public void restoreApk() {
        app.getApplicationInfo().sourceDir = apk;
    }

    @Test
    public void apkUuidChangeAndRewrite() throws Exception {
        assertTrue(ApplicationHelper.isApkUUidChanged(app));
        ApplicationHelper.writeApkUUid(app);
        assertFalse(ApplicationHelper.isApkUUidChanged(app));
        FileUtils.writeStringToFile(new File(app.getFilesDir(), "apk_uuid"), "an older package");
        assertTrue(ApplicationHelper.isApkUUidChanged(app));
        ApplicationHelper.clearApkUUid(app);
        assertTrue(ApplicationHelper.isApkUUidChanged(app));
        assertFalse(ApplicationHelper.extractAssetsToFile(app, "no_such_asset"));
    }

    @Test
    public void bundleVersionExtractsTheStaticConfigOnce() throws Exception {
        File caches = new File(dataDir, "Caches");
        ApplicationHelper.handleBundleVersion(app);
        String md5 = FileUtils.readFileToString(new File(caches, "static_config.md5"));
        File config = new File(caches, "static_config." + md5 + ".xml");
        assertTrue(FileUtils.checkFileMd5(config));
        assertEquals("1", FileUtils.readFileToString(new File(caches, "bundleVersion")).trim());

        config.delete();
        ApplicationHelper.handleBundleVersion(app); // same version: nothing to do
        assertFalse(config.exists());
        FileUtils.writeStringToFile(new File(caches, "bundleVersion"), "0");
        ApplicationHelper.handleBundleVersion(app); // an older cache is replaced
        assertTrue(config.exists());
        assertEquals("1", FileUtils.readFileToString(new File(caches, "bundleVersion")));
    }

    @Test
    public void cleanCachesKeepsWhatTheGameNeeds() throws Exception {
        String[] kept = {"lib/a.so", "Caches/res/activity/x", "Caches/res/flash/x", "Caches/src/activity/x",
                "data/save", "shared_prefs/game.xml", "errorlogs/e.crash"};
        String[] removed = {"Caches/res/ui/x", "Caches/src/main.lua", "Caches/level/1.json", "Caches/bundleVersion",
                "data/test.rep", "shared_prefs/sdk_load_info.xml", "downloads/part", "stray.txt"};
        for (String path : kept) touch(path);
        for (String path : removed) touch(path);
        assertTrue(ApplicationHelper.cleanCaches(app));
        for (String path : kept) assertTrue(path, new File(dataDir, path).exists());
        for (String path : removed) assertFalse(path, new File(dataDir, path).exists());
        assertTrue(new File(dataDir, "Caches/level").isDirectory());

        // a beta build's sign empties the saved data too
        touch("Caches/clover_beta.sign");
        ApplicationHelper.cleanCaches(app);
        assertFalse(new File(dataDir, "data/save").exists());
        assertFalse(new File(dataDir, "Caches/clover_beta.sign").exists());
    }

    private void touch(String path) throws Exception {
        File f = new File(dataDir, path);
        f.getParentFile().mkdirs();
        f.createNewFile();
    }

    @Test
    public void apkSourceIsTheZipComment() throws Exception {
        resetApkSource();
        assertNull(ApplicationHelper.getApkSource(app)); // aapt writes no comment
        resetApkSource();
        File zip = zip("lib/none", "googleplay PK\u0005\u0006 " + "-".repeat(30));
        app.getApplicationInfo().sourceDir = zip.getPath();
        assertEquals("googleplay PK\u0005\u0006 " + "-".repeat(30), ApplicationHelper.getApkSource(app));
        resetApkSource();
    }

    private static void resetApkSource() throws Exception {
        Field f = ApplicationHelper.class.getDeclaredField("apkSource");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static File zip(String entry, String comment) throws Exception {
        File zip = File.createTempFile("pkg", ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write("ELF".getBytes());
            out.setComment(comment);
        }
        return zip;
    }

    @Test
    public void extractLibraryCopiesTheEngineFromThePackage() throws Exception {
        assertFalse(ApplicationHelper.extractLibrary(app)); // the resource package holds no lib/
        app.getApplicationInfo().sourceDir = zip("lib/arm64-v8a/libcocos2dlua.so", null).getPath();
        assertTrue(ApplicationHelper.extractLibrary(app));
        assertEquals("ELF", FileUtils.readFileToString(new File(dataDir, "external_lib/libcocos2dlua.so")));
        assertTrue(ApplicationHelper.isExternalLibExist(app));
    }

    @Test
    public void onlyWifiOrEthernetCountsAsConnected() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(ApplicationHelper.isNetworkConnected(app));
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(ApplicationHelper.isNetworkConnected(app));
    }

    @Test
    public void crashHandlerWritesTheCrashFileThenExits() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        ApplicationHelper.initJavaCrashHandler(app);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(before);
        ExitTrap.install();
        try {
            handler.uncaughtException(new Thread("game"), new IllegalStateException("boom"));
            fail();
        } catch (SecurityException e) {
            assertEquals("exit 1", e.getMessage());
        } finally {
            ExitTrap.remove();
        }
        File[] crashes = new File(dataDir, "errorlogs").listFiles();
        assertEquals(1, crashes.length);
        assertTrue(crashes[0].getName().matches("ANDROID_JAVA_\\d+\\.crash"));
        String text = FileUtils.readFileToString(crashes[0]);
        assertTrue(text.startsWith("game crashed\njava.lang.IllegalStateException: boom"));
    }
}
