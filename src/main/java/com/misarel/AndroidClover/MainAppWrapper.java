/*
 * Runs startup work only in the app's main process. attachBaseContext sets up crash handling,
 * metadata, startup configuration, platform type, logging and the social helpers. onCreate then
 * starts the GSP SDK and finishes the helper setup. logTime logs the time since its previous call,
 * so the first log in onCreate measures from the last mark set in attachBaseContext.
 */
package com.misarel.AndroidClover;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;

import com.misarel.AndroidClover.aps.SocialPlatformHelperProxy;
import com.misarel.android.ApplicationHelper;
import com.misarel.android.MainActivityHolder;
import com.misarel.android.MetaInfo;
import com.misarel.android.gsp.GspProxy;
import com.misarel.android.platform.PlatformType;
import com.misarel.android.utils.LogUtils;
import com.misarel.gsp.android.GspEnvironment;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.hellolua.aps.APSManager;

import java.util.List;

public class MainAppWrapper {

    Application app;

    public MainAppWrapper(Application app) {
        this.app = app;
        String pName = getProcessName(app, android.os.Process.myPid());
        // A process whose name cannot be found is treated as the main one, so startup still runs
        // there. A process whose name differs from the package name skips all later work.
        isMainProc = pName == null || app.getPackageName().equals(pName);
    }

    /**
     * Looks the pid up in the running-process list; returns null if that list is null or has no
     * entry with that pid.
     */
    public static String getProcessName(Context cxt, int pid) {
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    final static String LOG_TAG = "MainAppContext";
    private long startTime;
    private boolean isMainProc;

    private void logTime(String str) {
        long now = System.currentTimeMillis();
        LogUtils
                .i(LOG_TAG, "MainApplication " + str + " " + (now - startTime));
        // Resetting the mark makes each logged value the time of the step just finished, not the
        // running total.
        startTime = now;
    }

    public void attachBaseContext(Context base) {
        if (!isMainProc) return;
        LogUtils.i(LOG_TAG, "MainApplication attachBaseContext begin");
        startTime = System.currentTimeMillis();

        ApplicationHelper.initJavaCrashHandler(app);
        logTime("initJavaCrashHandler...");
        MetaInfo.init(app);
        logTime("MetaInfo init...");

        // When the apk identity has changed, config.json is extracted from assets first, and
        // StartupConfig is read only if that extraction succeeded; otherwise StartupConfig is read
        // without extracting.
        if (ApplicationHelper.isApkUUidChanged(app)) {
            if (ApplicationHelper.extractAssetsToFile(app, "config.json")) {
                StartupConfig.init(app);
                logTime("init StartupConfig");
            }
        } else {
            StartupConfig.init(app);
            logTime("init StartupConfig");
        }
        // The platform type and the log switch both read StartupConfig, so they must come after
        // its init; the log lines above were written before the switch was set.
        MainActivityHolder.setPlatformType(PlatformType.platformTypeOf(StartupConfig.getPlatformName()));
        LogUtils.setLogEnable(StartupConfig.isLocalDevelopMode());
        initSocialPlatformFactory();
        SocialPlatformHelperProxy.getInstance().onAppAttachBaseContext(app, base);
        logTime("SocialPlatformHelperProxy:onAppAttachBaseContext init...");
    }

    public void onCreate() {
        if (!isMainProc) return;
        // The key is set before GspEnvironment.create runs; a GspException from create is only
        // logged, and startup goes on.
        GspProxy.getInstance().setDcUniqKey("clover_androidna_prod");
        try {
            GspEnvironment.create(app);
        } catch (GspException e) {
            LogUtils.e(LOG_TAG, "init gsp sdk error, " + e.getMessage(), e);
        }
        LogUtils.i(LOG_TAG, "MainApplication init gsp sdk");

        LogUtils.i(LOG_TAG, "MainApplication onCreate begin");
        SocialPlatformHelperProxy.getInstance().onApplicationCreate(app);
        logTime("SocialPlatformHelperProxy:onApplicationCreate init...");
    }

    private void initSocialPlatformFactory() {
        String facebookShareDelegateIml = "com.misarel.gsp.android.facebook.FacebookShareDelegate";
        APSManager.getInstance().registerPlatformHelper(facebookShareDelegateIml);
    }
}
