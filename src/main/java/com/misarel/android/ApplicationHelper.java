/*
 * Sets up and maintains the app's on-device state around a native engine library. It installs a
 * crash handler, loads the native library from the APK or from a copy extracted into a private
 * folder, and unpacks bundled config assets into the resource cache when the packaged bundle
 * version changes. It also prunes the app data folder, reads an identifier from the APK's zip
 * comment, and checks for a Wi-Fi or Ethernet connection. Several methods share folders under the
 * parent of the files dir: "external_lib" for the library, RES_CACHE_FOLDER for cached resources,
 * and "errorlogs" and "data", which cleanCaches keeps.
 */
package com.misarel.android;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.misarel.android.utils.FileUtils;
import com.misarel.android.utils.StringUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.apache.commons.io.IOUtils;

public class ApplicationHelper {
    static final String TAG = ApplicationHelper.class.getName();

    public static final String SO_NAME = "libcocos2dlua.so";

    /**
     * Caches the zip-comment identifier found by getApkSource; it stays null until a read
     * succeeds, so a failed read is retried on the next call.
     */
    private static String apkSource;

    /**
     * Replaces the process-wide default handler, so it should run once early; the handler logs the
     * thread name and stack, saves them, then ends the process through exit().
     */
    public static void initJavaCrashHandler(final Context context) {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable t) {
                // The log folder sits beside the files dir, under the app data folder, and is
                // named in cleanCaches' keep list so crash logs survive a cache clean.
                File errorLogsDir = new File(context.getFilesDir().getParentFile(), "errorlogs");
                errorLogsDir.mkdirs();
                StringWriter stringWriter = new StringWriter();
                stringWriter.write(thread.getName() + " crashed\n");
                t.printStackTrace(new PrintWriter(stringWriter));
                String stack = stringWriter.toString();
                Log.e(TAG, stack);
                // Seconds, not milliseconds, so file names look like
                // ANDROID_JAVA_1700000000.crash.
                long time = System.currentTimeMillis() / 1000;
                File errLogFile = new File(errorLogsDir, "ANDROID_JAVA_" + time + ".crash");
                try {
                    FileUtils.writeStringToFile(errLogFile, stack);
                } catch (IOException e) {
                    Log.e(TAG, "write crash file error", e);
                }
                // Runs even when writing the log fails, so the process always exits after an
                // uncaught exception.
                exit();
            }
        });
    }

    /**
     * Returns true when there is no stored copy, when the packaged asset cannot be read (the
     * exception is caught) or when the two contents differ; only an exact match of stored and
     * packaged text gives false.
     */
    public static boolean isApkUUidChanged(Context context) {
        File file = new File(context.getFilesDir(), "apk_uuid");
        try {
            String newVersion = extractAssetsToString(context, "apk_uuid");
            return !file.exists() || newVersion == null || !FileUtils.readFileToString(file).equals(newVersion);
        } catch (Exception e) {
            Log.e(TAG, "Unable to extract files from apk", e);
        }
        return true;
    }

    /**
     * With isDeleteDir false a directory is emptied but kept, because its children are removed
     * with isDeleteDir true. A directory that is already empty, or whose listing is null, is
     * deleted whichever flag is given.
     */
    public static void deleteFile(File file, boolean isDeleteDir) {
        if (!file.exists()) {
            return;
        }
        if (file.isFile()) {
            Log.i(TAG, "delete file" + file.getAbsolutePath());
            file.delete();
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null || files.length == 0) {
                file.delete();
                return;
            }
            for (int i = 0; i < files.length; i++) {
                deleteFile(files[i], true);
            }
            if (isDeleteDir) {
                Log.i(TAG, "delete file" + file.getAbsolutePath());
                file.delete();
            }
        }

    }


    /**
     * Order matters: cleanBetaInfo runs first because "data" is on the keep list below and would
     * otherwise never be emptied. Top-level entries not in the list are passed with isDeleteDir
     * false, so a directory among them is emptied and kept unless it was already empty.
     */
    public static boolean cleanCaches(Context context) {
        cleanBetaInfo(context);
        File[] files = context.getFilesDir().getParentFile().listFiles();
        String[] conserveFolder = {"lib", "shared_prefs", "data", "dclogs", "errorlogs",
                "files", "databases", "code_cache", RES_CACHE_FOLDER, ".cnunicom",
                "app_plugins"};
        for (int i = 0; i < files.length; i++) {
            boolean toDelete = true;
            for (String keptName : conserveFolder) {
                if (files[i].getName().equals(keptName)) {
                    toDelete = false;
                    break;
                }
            }

            if (toDelete) {
                deleteFile(files[i], false);
            }
        }
        File resCache = new File(context.getFilesDir().getParentFile().getAbsolutePath() + File.separator + RES_CACHE_FOLDER);

        // Inside RES_CACHE_FOLDER/res only the activity, constellations and flash entries survive;
        // src keeps only activity, and level is emptied entirely.
        File resDirFile = new File(resCache.getAbsolutePath() + File.separator + "res");
        files = resDirFile.listFiles();
        if (files != null && files.length > 0) {
            for (int j = 0; j < files.length; j++) {
                if (!files[j].getName().equals("activity") && !files[j].getName().equals("constellations") && !files[j].getName().equals("flash")) {
                    deleteFile(files[j], true);
                }
            }
        }
        resDirFile = new File(resCache.getAbsolutePath() + File.separator + "src");
        files = resDirFile.listFiles();
        if (files != null && files.length > 0) {
            for (int j = 0; j < files.length; j++) {
                if (!files[j].getName().equals("activity")) {
                    deleteFile(files[j], true);
                }
            }

        }

        resDirFile = new File(resCache.getAbsolutePath() + File.separator + "level");
        files = resDirFile.listFiles();
        if (files != null && files.length > 0) {
            for (int j = 0; j < files.length; j++) {
                deleteFile(files[j], true);
            }

        }

        File dataFile = new File(context.getFilesDir().getParentFile(), "data");
        deleteFile(new File(dataFile, "test.rep"), true);

        File perferenceFile = new File(context.getFilesDir().getParentFile(), "shared_prefs");
        deleteFile(new File(perferenceFile, "sdk_load_info.xml"), true);

        // remove plain files left directly in the cache folder
        resCache = new File(resCache.getAbsolutePath());
        // Only plain files are removed here, so cached subfolders stay. This includes
        // BUNDLE_VERSION_FILENAME and STATIC_CONFIG_FLAG_FILENAME, so the next handleBundleVersion
        // call sees a first deploy and unpacks the config again.
        files = resCache.listFiles();
        if (files != null && files.length > 0) {
            for (int j = 0; j < files.length; j++) {
                if (!files[j].isFile()) {
                    continue;
                }
                deleteFile(files[j], true);

            }
        }
        return true;
    }


    /**
     * Acts only when RES_CACHE_FOLDER holds clover_beta.sign: it then empties the "data" folder
     * and removes the marker, so a second call does nothing.
     */
    private static void cleanBetaInfo(Context context) {
        File sourceFile = new File(context.getFilesDir().getParentFile().getAbsolutePath() + File.separator + RES_CACHE_FOLDER);
        File betaFile = new File(sourceFile, "clover_beta.sign");
        if (betaFile.exists()) {
            File dirFile = new File(context.getFilesDir().getParentFile(), "data");
            File[] files = dirFile.listFiles();
            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i], true);
                }
            }
            deleteFile(betaFile, true);
        }
    }

    /**
     * Copies the asset to the same relative path under the files dir, creating parent folders
     * first; returns false on any IOException, which may leave a partial file.
     */
    public static boolean extractAssetsToFile(Context context, String filename) {
        Log.i(TAG, "extracting " + filename);
        AssetManager assetManager = context.getAssets();
        InputStream inputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            inputStream = assetManager.open(filename);
            File file = new File(context.getFilesDir(), filename);
            FileUtils.ensureFolder(file.getParentFile());
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file));
            IOUtils.copy(inputStream, bufferedOutputStream);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "extracting " + filename + " error", e);
        } finally {
            if (inputStream != null) {
                IOUtils.closeQuietly(inputStream);
            }
            if (bufferedOutputStream != null) {
                IOUtils.closeQuietly(bufferedOutputStream);
            }
        }
        return false;
    }


    /**
     * Copies the engine library out of the APK into external_lib so loadLibrary can load it by
     * absolute path. Any exception is logged and gives false.
     */
    public static boolean extractLibrary(Context context) {
        ZipExtractor zipExtractor = null;
        try {
            zipExtractor = new ZipExtractor(context.getApplicationInfo().sourceDir);
            Log.i(TAG, "extracting so file");
            File externalLibsDir = new File(context.getFilesDir().getParentFile(), "external_lib");
            File extractedFile = new File(externalLibsDir, SO_NAME);
            String targetPath = extractedFile.getAbsolutePath();
            if (!externalLibsDir.exists()) {
                if (!externalLibsDir.mkdir()) {
                    throw new IOException("Error when make folder '" + externalLibsDir.getPath() + "'");
                }
            }
            // Lookup order is the ABI that MetaInfo.getCpuAbi() returns, then armeabi-v7a, then
            // arm64-v8a. The last entry is used without an existence check.
            String dstAbi = "lib/" + MetaInfo.getCpuAbi() + "/" + SO_NAME;
            if (!zipExtractor.exists(dstAbi)) {
                dstAbi = "lib/armeabi-v7a/" + SO_NAME;
                if (!zipExtractor.exists(dstAbi)) {
                    dstAbi = "lib/arm64-v8a/" + SO_NAME;
                }
            }
            zipExtractor.extractFile(dstAbi, targetPath);
            return true;


        } catch (Exception e) {
            Log.e(TAG, "Unable to extract files from apk", e);
        } finally {
            if (zipExtractor != null) {
                try {
                    zipExtractor.close();
                } catch (IOException e) {
                    Log.e(TAG, "close zip extractor error", e);
                }
            }

        }
        return false;
    }

    /**
     * Has a side effect: when external_lib is missing it creates the folder and returns false.
     */
    public static boolean isExternalLibExist(Context context) {
        File externalLibsDir = new File(context.getFilesDir().getParentFile(), "external_lib");
        if (externalLibsDir.exists()) {
            File extractedFile = new File(externalLibsDir, SO_NAME);
            return extractedFile.exists();
        } else {
            externalLibsDir.mkdir();
        }
        return false;
    }


    /**
     * Writes the packaged apk_uuid beside the copy that isApkUUidChanged compares against, so the
     * next check returns false until the packaged asset changes.
     */
    public static void writeApkUUid(Context context) {
        extractAssetsToFile(context, "apk_uuid");
    }

    public static void clearApkUUid(Context context) {
        File file = new File(context.getFilesDir(), "apk_uuid");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * The library must be loaded before registerAssetsManager is called, since that native method
     * is bound only once the library is in the process. When isNeedLoadLE is true the copy in
     * external_lib is loaded, which extractLibrary must have produced.
     */
    public static void loadLibrary(Context context, boolean isNeedLoadLE) {
        if (isNeedLoadLE) {
            File externalLibsDir = new File(context.getFilesDir().getParentFile(), "external_lib");
            File extractedFile = new File(externalLibsDir, SO_NAME);
            System.load(extractedFile.getAbsolutePath());
        } else {
            System.loadLibrary("cocos2dlua");
        }
        registerAssetsManager(context.getAssets(), context.getPackageName());
    }

    /**
     * Unpacks only when the packaged bundle version (trimmed) differs from the copy in the
     * resource cache, or that copy is missing or unreadable. If the packaged version asset itself
     * cannot be read, the method returns without extracting anything.
     */
    public static void handleBundleVersion(Context context) {
        String resCacheDir = context.getFilesDir().getParentFile().getAbsolutePath() + File.separator + RES_CACHE_FOLDER;
        boolean isNeedBundle = true;
        String bundleVersion = null;
        try {
            bundleVersion = extractAssetsToString(context, BUNDLE_VERSION_FILENAME).trim();

            File bundleVersionFile = new File(resCacheDir, BUNDLE_VERSION_FILENAME);
            if (!bundleVersionFile.exists()) {
                isNeedBundle = true;
                Log.i(TAG, "First deploy, extracting bundle");
            } else {
                try {
                    String currentVersion = FileUtils.readFileToString(bundleVersionFile).trim();
                    isNeedBundle = !bundleVersion.equals(currentVersion);
                } catch (Exception e) {
                    Log.e(TAG, "Unable to open bundle_version file", e);
                    isNeedBundle = true;
                }
                if (isNeedBundle) {
                    Log.i(TAG, "Bundle exists, need upgrading");
                }
            }

            if (!isNeedBundle) {
                return;
            }

        } catch (IOException e) {
            Log.e(TAG, "Unable to extract assets from apk", e);
            return;
        }

        ZipExtractor zipExtractor = null;
        try {

            String apkPath = context.getApplicationInfo().sourceDir;
            Log.i(TAG, "apkPath is " + apkPath);

            zipExtractor = new ZipExtractor(apkPath);
            Enumeration<? extends ZipEntry> zipEntries = zipExtractor.entries();
            String configFileName = null;
            // Matches every entry under assets that begins with static_config, including files
            // inside a static_config folder; each one is copied into the cache with the "assets/"
            // prefix removed.
            Pattern pattern = Pattern.compile("assets/(static_config).*");
            while (zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = zipEntries.nextElement();
                Matcher matcher = pattern.matcher(zipEntry.getName());
                if (matcher.matches()) {
                    File dstFile = new File(resCacheDir + File.separator + zipEntry.getName().substring("assets/".length()));
                    String fileName = dstFile.getName();
                    // The length test picks names like static_config.<32 characters>.xml: 14
                    // characters of prefix, plus 32, plus 4 for ".xml", gives 50. If several
                    // entries match, the last one seen wins.
                    if (zipEntry.getName().startsWith("assets/static_config.") && fileName.endsWith(".xml") && fileName.length() == 50) {
                        configFileName = dstFile.getAbsolutePath();
                    }
                    FileUtils.ensureFolder(dstFile.getParentFile());
                    zipExtractor.extractFile(zipEntry, dstFile.getAbsolutePath());

                }
            }

            // The version file is written last and only once a config file was found, so a run
            // that fails or finds no config leaves the version unrecorded and extraction is tried
            // again on the next launch.
            if (configFileName == null) {
                Log.e(TAG, "can not find static config file!");
            } else {
                // Cuts the 32 characters between "static_config." and ".xml" from the chosen path:
                // length-36 is where they start and length-4 is where ".xml" begins.
                FileUtils.writeStringToFile(new File(resCacheDir, STATIC_CONFIG_FLAG_FILENAME), configFileName.substring(configFileName.length() - 36, configFileName.length() - 4));
                FileUtils.writeStringToFile(new File(resCacheDir, BUNDLE_VERSION_FILENAME), bundleVersion);
            }
        } catch (IOException e) {
            Log.e(TAG, "Unable to extract assets from apk", e);
        } finally {
            if (zipExtractor != null) {
                try {
                    zipExtractor.close();
                } catch (IOException e) {
                    Log.e(TAG, "close zip extractor error", e);
                }
            }
        }
    }


    /**
     * Throws IOException when the asset is absent instead of returning null; the stream is closed
     * in every case.
     */
    public static String extractAssetsToString(Context context, String fileName) throws IOException {
        InputStream inputStream = context.getAssets().open(fileName);
        try {
            return IOUtils.toString(inputStream);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * Any failure while starting the service is logged and swallowed, so the caller carries on.
     */
    public static void startCiService(Context context, String uid) {
        try {
            CIServiceHelper.init(context, uid).startService();
        } catch (Exception e) {
            Log.e(TAG, "Unable to initialize ci service", e);
        }
    }


    /**
     * The pid is only logged; the process ends with status 1.
     */
    public static void exit() {
        int pid = android.os.Process.myPid();
        Log.i(TAG, "exit ..., pid: " + pid);
        System.exit(1);
    }

    public static void phoneCall(String str) {
    }

    /**
     * Only Wi-Fi and Ethernet count as connected, so an active mobile data connection returns
     * false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            List<Integer> validNetworkTypes = new ArrayList<Integer>();
            validNetworkTypes.add(ConnectivityManager.TYPE_WIFI);
            try {
                // TYPE_ETHERNET is looked up by reflection; when the field does not exist only
                // Wi-Fi is accepted.
                Field internetNetworkType = ConnectivityManager.class.getDeclaredField("TYPE_ETHERNET");
                validNetworkTypes.add(internetNetworkType.getInt(null));
            } catch (NoSuchFieldException nfe) {
            } catch (IllegalAccessException iae) {
                throw new RuntimeException(iae);
            }
            if (networkInfo != null && validNetworkTypes.contains(networkInfo.getType())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the APK's zip archive comment as the identifier. An empty comment, a missing end
     * record or a read failure all give null.
     */
    public static String getApkSource(Context context) {
        if (apkSource == null) {
            try {
                String srcFile = context.getApplicationInfo().sourceDir;
                RandomAccessFile raf = new RandomAccessFile(srcFile, "r");
                long totalLength = raf.length();
                long readBuffer = 65557; //max length 'Zip file comment' 65535 + record length 22
                long start = 0;
                // Reads at most the final 65557 bytes, enough to hold an end record together with
                // the longest possible comment; a smaller file is read whole.
                if (totalLength > readBuffer) {
                    start = totalLength - readBuffer;
                }
                long len = totalLength - start;
                raf.seek(start);
                byte[] buffer = new byte[(int) len];
                int readLen = raf.read(buffer);
                raf.close();
                boolean found = false;
                String identifier = null;
                int commentByteLen = 0;
                // scan backwards for the end of central directory signature "PK\5\6"
                for (int i = readLen - 22; i >= 0; i--) {
                    if (buffer[i] == 0x50 && buffer[i + 1] == 0x4b && buffer[i + 2] == 0x05 && buffer[i + 3] == 0x06) {
                        // The comment length is the little-endian 16-bit value at offsets 20 and
                        // 21 of the end record.
                        commentByteLen = ((buffer[i + 20] & 0xff) | (buffer[i + 21] & 0xff) << 8);
                        // A match is accepted only if the comment runs exactly to the end of the
                        // file. For example, with a 1000-byte buffer and a 10-byte comment the
                        // record must start at 968, since 1000 - 968 - 22 = 10; this rejects
                        // signature bytes that happen to occur inside the comment.
                        if (commentByteLen == (len - i - 22)) {
                            start = i + 22;
                            identifier = new String(buffer, (int) start, commentByteLen, "UTF-8");
                            found = true;
                            break;
                        }
                    }
                }
                if (found) {
                    apkSource = identifier;
                }
            } catch (Exception e) {
                Log.e(TAG, "getApkSource error ...", e);
            }
        }
        if (StringUtil.isEmpty(apkSource)) {
            return null;
        }
        return apkSource;
    }


    /**
     * Implemented in the native library, so it is callable only after loadLibrary has loaded that
     * library.
     */
    private static native void registerAssetsManager(AssetManager mgr, String packagename);

    /**
     * Names of the resource cache folder and of the files handleBundleVersion keeps in it.
     */
    public static final String BUNDLE_VERSION_FILENAME = "bundleVersion";
    /**
     * Resolved under the app data folder, beside files; cleanCaches keeps the folder itself but
     * prunes what is inside it.
     */
    public static final String RES_CACHE_FOLDER = "Caches";
    /**
     * Holds the 32 characters taken from the chosen static_config file name.
     */
    public static final String STATIC_CONFIG_FLAG_FILENAME = "static_config.md5";

}
