/*
 * Runs a background loop that reports this device to a build server, uploads recent logcat output
 * and crash files, and then every ten seconds asks the server for the latest apk version. init
 * creates the single instance, and the constructor builds a Handler bound to the calling thread's
 * Looper. startService launches run on a daemon thread, and stopService ends the loop after its
 * current poll and sleep. When the server names a version that differs from both the installed one
 * and the last one announced, a dialog is posted to the handler's thread. Accepting it downloads
 * the apk with DownloadApkTask and opens the installer through a FileProvider uri.
 */
package com.misarel.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.misarel.android.utils.FileUtils;
import com.misarel.android.utils.HttpUtil;
import com.misarel.android.utils.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

/**
 * Reports device info and logs to a build server and polls it for new apk versions
 */
public class CIServiceHelper implements Runnable {

    /**
     * Set once by init and returned by getInstance; it is null until init has run.
     */
    private static CIServiceHelper instance;

    static final String TAG = CIServiceHelper.class.getName();

    /**
     * Pause between version polls in milliseconds: 1000 * 10 = 10 000 ms, or 10 s. runningTime
     * also grows by this amount on each loop.
     */
    static final int SLEEP_INTERVAL = 1000 * 10;
    /**
     * Bound to the Looper of the thread that calls init, so the dialogs posted through it run on
     * that thread and not on the polling thread.
     */
    private Handler uiThreadHandler;
    private Context context;
    private String baseUrl;
    /**
     * Random UUID in upper case, made once per instance and sent with every version poll.
     */
    private String session;
    /**
     * Polling time so far in milliseconds, counted as SLEEP_INTERVAL per loop and sent to the
     * server in whole seconds.
     */
    private int runningTime;
    /**
     * Starts as true. startService and stopService write it from the caller's thread while the
     * loop thread reads it, hence volatile.
     */
    private volatile boolean isStop;
    /**
     * Last version already announced to the user, compared so that the same version does not raise
     * a dialog on every poll. run resets it to null, so a version announced before a restart is
     * announced again.
     */
    private String currentLatest;

    public static CIServiceHelper getInstance() {
        return instance;
    }

    private CIServiceHelper(Context context, String baseUrl) {
        this.context = context;
        this.runningTime = 0;
        this.baseUrl = baseUrl;
        this.session = UUID.randomUUID().toString().toUpperCase(Locale.getDefault());
        this.uiThreadHandler = new Handler();
        this.isStop = true;
    }

    /**
     * Only the first call constructs; later calls return the existing instance and ignore their
     * context and baseUrl.
     */
    public static CIServiceHelper init(Context context, String baseUrl) throws Exception {
        if (instance == null) {
            instance = new CIServiceHelper(context, baseUrl);
        }
        return instance;
    }

    public boolean isServiceStop() {
        return isStop;
    }

    /**
     * With a null or empty baseUrl nothing starts and isStop keeps its value.
     */
    public void startService() {
        if (baseUrl != null && baseUrl.length() > 0) {
            Log.d(TAG, "Starting Bundle Helper, baseUrl=" + baseUrl);
            isStop = false;
            Thread t = new Thread(this);
            // A daemon thread, so the JVM does not wait for this loop before exiting.
            t.setDaemon(true);
            t.start();
        } else {
            Log.d(TAG, "Bundle Helper can't be started because no url setting in config");
        }
    }

    /**
     * Only sets the flag; the loop sees it after finishing the current poll and sleep, up to about
     * ten seconds later.
     */
    public void stopService() {
        isStop = true;
    }

    private void processApkVersionUpdate() {
        /**
         * Ask if there are any new apk versions available for you
         */
        String latestVersion = getLatestVersion();
        // Example: installed 1.0, server replies 1.1, currentLatest is null, so a dialog is posted
        // and currentLatest becomes 1.1; the next poll that returns 1.1 is skipped. A null or
        // empty reply from a failed request is ignored.
        if (
            !StringUtil.isEmpty(latestVersion) &&
            !latestVersion.equals(MetaInfo.getApkVersion()) &&
            !latestVersion.equals(currentLatest))
        {
            currentLatest = latestVersion;
            Log.d(TAG, "New version coming:" + latestVersion);
            showDownloadDialogInBackground(latestVersion);
            Log.d(TAG, "after pop new version dialog:" + latestVersion);
        }
    }

    @Override
    public void run() {
        // These reporting steps run once per start, in this order, before polling begins.
        sendLoginInfo();
        submitLogcatInfo();
        submitCrashLog();
        currentLatest = null;
        while (!isStop) {
            processApkVersionUpdate();
            try {
                // An interrupt only cuts the sleep short; the loop goes on unless isStop has been
                // set.
                Thread.sleep(SLEEP_INTERVAL);
            } catch (Exception ex) {
                //avoid interruption.
            }
            runningTime += SLEEP_INTERVAL;
        }
    }

    /**
     * Show a dialog on latest version comes
     * and ask user to download it
     */

    private void showDownloadDialogInBackground(final String version) {
        // The dialog is built inside the posted Runnable so that it is created on the handler's
        // thread rather than on the polling thread.
        uiThreadHandler.post(new Runnable() {
            public void run() {
                new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("New version arrival")
                .setMessage("New version '" + version + "' has " +
                    "been built, do you want to download it?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openIntentToDownload(version);
                    }
                }).setNegativeButton("No", null).show();
            }
        });
    }

    /**
     * Returns an empty string if encoding fails, so that one parameter drops out instead of the
     * whole request failing. Spaces are encoded as '+'.
     */
    static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "utf-8");
        } catch (Exception ex) {
            return "";
        }
    }

    public void sendLoginInfo() {
        // Only the machine type, device name and model are URL-encoded; the other values are
        // appended as they are. The MAC address is sent twice, as mac and as hw.udid.
        String url = baseUrl + "/create_udid.php?project=" + MetaInfo.getPackageName() +
                "&mac=" + MetaInfo.getMacAddress() +
                "&version=" + MetaInfo.getApkVersion() +
                "&hw.udid=" + MetaInfo.getMacAddress() +
                "&os.language=" + MetaInfo.getLanguage() +
                "&hw.machine=" + urlEncode(MetaInfo.getMachineType()) +
                "&user.deviceName=" + urlEncode(MetaInfo.getDeviceName()) +
                "&os.version=" + MetaInfo.getOsVersion() +
                "&os.isJailbreak=" + (MetaInfo.isJailbreak() ? 1 : 0) +
                "&hw.model=" + urlEncode(MetaInfo.getDeviceModel()) +
                "&os.countrycode=" + MetaInfo.getCountry();
        try {
            // The reply is ignored; only an IOException is logged.
            HttpUtil.get(url);
        } catch (IOException e) {
            Log.e(TAG, "Unable to sendLoginInfo to "+ url, e);
        }
    }

    public String getLatestVersion(){
        // The reply body is taken as the version string. Example: a runningTime of 30000 is sent
        // as time=30.
        String url = baseUrl + "/latestversion_session.php?project=" + MetaInfo.getPackageName() +
                "&session=" + session +
                "&mac=" + MetaInfo.getMacAddress() +
                "&version=" + MetaInfo.getApkVersion() +
                "&time=" + runningTime / 1000;
        try {
            // Any exception ends in the null below, which processApkVersionUpdate treats as no new
            // version.
            return HttpUtil.get(url);
        }catch(Exception e){
            Log.e(TAG, "Unable to download latest version from " + url, e);
        }
        return null;
    }

    /**
     * Returns null when external storage is not mounted.
     */
    public static String getSDCardRoot() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return null;
    }

    private String getApkDownloadDir() {
        // The app's own folder, so that no other app can replace the apk before it is installed.
        return MetaInfo.getFilesDir() + "/tmp/poseidon";
    }

    /**
     * Informational dialog whose Yes button only closes it.
     */
    private static void showDialog(Context context, String title, String msg) {
        new AlertDialog.Builder(context)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(title)
            .setMessage(msg).
            setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
        }).show();
    }

    /**
     * Called from the dialog's Yes button on the handler's thread. Example: package com.x and
     * version 1.1 fetch baseUrl/projects/com.x/1.1/com.x.apk into filesDir/tmp/poseidon/com.x.apk.
     */
    private void openIntentToDownload(String version) {
        File root = new File(getApkDownloadDir());
        if (!root.exists()) {
            // If mkdirs returns false the folder could not be made, so the user is told and no
            // download starts.
            if (!root.mkdirs()) {
                showDialog(context, "New version download failure",
                        "Unable to mkdir temp folders for downloading");
                return;
            }
        }
        // The file name does not contain the version, so every version is saved at this same path.
        String apkFilePath = getApkDownloadDir() + "/" + MetaInfo.getPackageName() + ".apk";
        String apkUrl = baseUrl + "/projects/" + MetaInfo.getPackageName() + "/" + version +
                "/" + MetaInfo.getPackageName() + ".apk";

        try {
            // The download runs off this thread; its result is handled in onPostExecute.
            new DownloadApkTask(context, apkUrl, apkFilePath).execute();
        } catch (Exception e) {
            Log.e(TAG, "Unable to download version apk file from " + apkUrl, e);
        }
    }

    private void submitLogcatInfo() {
        byte[] logData;
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // logcat -t 2000 prints the most recent 2000 lines and exits, so the read loop below
            // reaches end of stream; -v time prefixes each line with a timestamp.
            Process p = Runtime.getRuntime().exec(new String[] { "logcat", "-t", "2000", "-v", "time" });
            InputStream is = p.getInputStream();
            byte[] buff = new byte[4096];
            while (true) {
                int n = is.read(buff);
                // read returns -1 at end of stream; a count of 0 is treated as the end as well.
                if (n <= 0) break;
                os.write(buff, 0, n);
            }
            logData = os.toByteArray();
            os.close();
        } catch (IOException e) {
            Log.e(TAG, "Unable to get logcat info", e);
            return;
        }
        // Nothing is uploaded when logcat produced no output.
        if (logData.length == 0) {
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        // The file name carries the upload time in epoch seconds, as helog.<seconds>.log.
        String logUrl = baseUrl + "/log.php?project="+MetaInfo.getPackageName() +
                "&mac=" + MetaInfo.getMacAddress() +
                "&version=" + MetaInfo.getApkVersion() +
                "&file=helog." + now + ".log";
        try {
            HttpUtil.post(logUrl, logData);
        } catch (Exception e) {
            Log.e(TAG, "Unable to post logcat info to " + logUrl, e);
        }
    }

    private void submitCrashLog() {
        // Java stack traces are handled first, then the files in the crash log directory.
        submitJavaCrashLog();
        submitNativeCrashLog();
    }

    private void submitJavaCrashLog() {
        // Matches only .stacktrace files directly inside the app's files folder, not inside
        // subfolders.
        File[] files = new File(MetaInfo.getFilesDir()).listFiles(new FilenameFilter() {
            @Override
            public boolean accept (File dir, String filename) {
                return filename.endsWith(".stacktrace");
            }
        });
        for (File file : files) {
            try {
                String macAddress = MetaInfo.getMacAddress();
                // Named after the MD5 of the file's content, so identical traces get the same name
                // on the server.
                String fileName = "java.crash." + FileUtils.getFileMd5(file) + ".log";

                String url = baseUrl + "/log_java_crash.php?file=" + fileName +
                             "&mac=" + macAddress +  "&project=" + MetaInfo.getPackageName();
                HttpUtil.post(url, FileUtils.readFileToBytes(file));
                Log.d(TAG, "Success to send trace log to url [BUNDLE HELPER]" );
                // Deleted only after the post succeeds; a failed upload leaves the file to be sent
                // on the next start.
                file.delete();
            } catch (Exception ex) {
                Log.e(TAG, "Unable to handle stacktrace file:" + file.getName(), ex);
            }
        }
    }


    private void submitNativeCrashLog() {
        File dir = new File(MetaInfo.getCrashLogDir());
        // listFiles returns null when the folder is missing or unreadable, and the null check
        // below then skips the upload.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Modification time in seconds, used in the uploaded file name.
                long ts = file.lastModified() / 1000;
                String url;
                // Files ending in .dmp are labelled android.crash and any other file java.crash;
                // both are posted to log.php with the CPU ABI.
                if (file.getAbsolutePath().endsWith(".dmp")) {
                    // native crash
                    url = baseUrl + "/log.php?project=" + MetaInfo.getPackageName() +
                                    "&mac=" + MetaInfo.getMacAddress() +
                                    "&version=" + MetaInfo.getApkVersion() +
                                    "&file=android.crash." + ts + ".log" +
                                    "&cpuabi=" + MetaInfo.getCpuAbi();
                } else {
                    url = baseUrl + "/log.php?project=" + MetaInfo.getPackageName() +
                                    "&mac=" + MetaInfo.getMacAddress() +
                                    "&version=" + MetaInfo.getApkVersion() +
                                    "&file=java.crash." + ts + ".log" +
                                    "&cpuabi=" + MetaInfo.getCpuAbi();
                }
                try {
                    HttpUtil.post(url, FileUtils.readFileToBytes(file));
                    // As with Java traces, the file is removed only after a successful post.
                    file.delete();
                } catch (Exception e) {
                    Log.e(TAG, "Unable to upload crash dump to " + url, e);
                }
            }
        }
    }

    /**
     * Downloads the apk off the main thread, then on success hands it to the installer and on
     * failure shows an error dialog. The execute parameters are not used; url and filePath come
     * from the constructor.
     */
    static class DownloadApkTask extends AsyncTask<String, Integer, Boolean> {
        private Context context;
        private String url;
        private String filePath;

        public DownloadApkTask(Context context, String url, String filePath) {
            this.context = context;
            this.url = url;
            this.filePath = filePath;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                HttpUtil.download(url, filePath);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "Unable to download latest version apk", e);
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                // The apk is in private storage, so it is shared as a FileProvider content uri
                // with read permission granted to the ACTION_VIEW handler for the apk MIME type.
                // getUriForFile throws if the authority or the path does not match the provider
                // declared in the manifest.
                i.setDataAndType(FileProvider.getUriForFile(context, "com.misarel.clover.global.fileprovider",
                    new File(filePath)), "application/vnd.android.package-archive");
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(i);
            } else {
                showDialog(context, "New version download failure", "Unable to download apk from " + url);
            }
        }
    }
}
