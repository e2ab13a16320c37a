/*
 * Keeps one process-wide environment that builds and owns the meta info, lifecycle tracker, game
 * meta hive and data-collection agent. create must run once before getInstance; a second create
 * throws GspException, and getInstance throws before the first. init builds the parts in a fixed
 * order: the application is stored first, because GspMetaHive reads it through getApplication in
 * its constructor. GspEnvironment extends this class and shares the same static instance slot.
 */
package com.misarel.gsp.android;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.dc.model.DcServerNode;
import com.misarel.gsp.android.exception.GspException;

public class BasicEnvironment {
    protected static final String TAG = "Environment";

    /**
     * Shared with GspEnvironment, so only one environment of either type can exist per process.
     */
    protected static BasicEnvironment instance;

    private GspMetaHive metaHive;
    private GspMetaInfo metaInfo;
    private GspDcAgent dcAgent;
    private ApplicationLifeCycle applicationLifeCycle;

    private Application application;


    public static BasicEnvironment create(Application application, DcServerNode dcServerNode, String dcUniqueKey, String dcPlatform, String dcSubPlatform) throws GspException {
        // The short form passes an empty app id and null default zone, server id and server name.
        return create(application, "", dcServerNode, dcUniqueKey, dcPlatform, dcSubPlatform, null, null, null);
    }

    public static BasicEnvironment create(Application application, String gspAppId, DcServerNode dcServerNode, String dcUniqueKey, String dcPlatform, String dcSubPlatform,
                                          String defaultZoneId, String defaultServerId, String defaultServerName) throws GspException {
        if (instance != null) {
            throw new GspException("Environment has been initialize twice");
        }

        // The slot is filled before init runs, so if init throws, later create calls still fail as
        // already initialized.
        instance = new BasicEnvironment();
        instance.init(application, gspAppId, dcServerNode, dcUniqueKey, dcPlatform, dcSubPlatform,
                defaultZoneId, defaultServerId, defaultServerName);

        return instance;
    }

    public static BasicEnvironment getInstance() {
        if (instance == null) {
            // Unchecked, unlike the checked GspException thrown by create.
            throw new RuntimeException("Environment has not been initialize yet");
        }
        return instance;
    }

    public GspMetaHive getMetaHive() {
        return metaHive;
    }

    public GspMetaInfo getMetaInfo() {
        return metaInfo;
    }

    public GspDcAgent getDcAgent() {
        return dcAgent;
    }

    public ApplicationLifeCycle getApplicationLifeCycle() {
        return applicationLifeCycle;
    }

    public Application getApplication() {
        return application;
    }

    public void changeGameUserId(String gameUserId, String gameZoneId, String gameServerId, String gameServerName, String gameRoleId, String gameRoleName) throws GspException {
        // TextUtils.isEmpty rejects both null and ""; the zone, server and role arguments are not
        // checked and may be null.
        if (TextUtils.isEmpty(gameUserId)) {
            throw new GspException("the input param gameUserId is null");
        }
        Log.i(TAG, "game userId set to: " + gameUserId);

        metaHive.setGameUserId(gameUserId, gameZoneId, gameServerId, gameServerName, gameRoleId, gameRoleName);
    }

    /**
     * The older overload throws IllegalArgumentException rather than GspException and updates only
     * the user id and role name.
     */
    @Deprecated
    public void changeGameUserId(String gameUserId, String gameRoleName) {
        if (TextUtils.isEmpty(gameUserId)) {
            throw new IllegalArgumentException("the input param gameUserId is null");
        }
        Log.i(TAG, "game userId set to: " + gameUserId);

        metaHive.setGameUserId(gameUserId, gameRoleName);
    }

    protected BasicEnvironment() {
    }

    protected void init(Application application, String gspAppId, DcServerNode dcServerNode, String dcUniqueKey, String dcPlatform, String dcSubPlatform,
                        String defaultZoneId, String defaultServerId, String defaultServerName) {
        Log.d(TAG, ">>>>> Begin init Gsp Service ");
        PerformanceCounter.getInstance().add("GspEnvironment start create");
        // Set before anything else so that components constructed below can read it from this
        // environment.
        this.application = application;
        metaInfo = new GspMetaInfo(this);
        PerformanceCounter.getInstance().add("GspMetaInfo created");
        applicationLifeCycle = new ApplicationLifeCycle(this);
        metaHive = new GspMetaHive(this, gspAppId);

        // Stores the configured defaults, which are null when the short create overload was used;
        // a later six-argument changeGameUserId replaces them.
        metaHive.setGameServer(defaultZoneId, defaultServerId, defaultServerName);

        // Built last, after the meta hive already holds the app id and default server.
        dcAgent = new GspDcAgent(this, dcServerNode, dcUniqueKey, dcPlatform, dcSubPlatform);
        PerformanceCounter.getInstance().add("GspDcAgent created");
    }
}
