/*
 * Extends the basic environment by reading every setup value from GspResConfig resources rather
 * than from arguments. It also adds a bridge loaded by class name, gameplay and payment dynamic
 * config managers, and a notification agent. create(Application) fills the same singleton slot as
 * BasicEnvironment.create. initNotification is a separate step after create. Both changeGameUserId
 * overrides update the meta hive first and then call bridge.setExtraFunction.
 */
package com.misarel.gsp.android;

import android.app.Application;
import android.util.Log;

import com.misarel.gsp.android.bridge.GspBridge;
import com.misarel.gsp.android.config.GspDynamicConfigManager;
import com.misarel.gsp.android.config.GspResConfig;
import com.misarel.gsp.android.config.PaymentDynamicConfigManager;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.notification.GspNotificationAgent;

public class GspEnvironment extends BasicEnvironment {

    /**
     * The subclass keeps its own copy and overrides getApplication to return it. It is assigned
     * before super.init, so GspMetaHive, which calls getApplication in its constructor, sees the
     * application.
     */
    private Application appContext;

    private GspDynamicConfigManager gspDynamicConfigManager;

    private PaymentDynamicConfigManager paymentDynamicConfigManager;
    private GspNotificationAgent notificationAgent;

    private GspBridge bridge;

    public GspDynamicConfigManager getGspDynamicConfigManager() {
        return gspDynamicConfigManager;
    }

    public PaymentDynamicConfigManager getPaymentDynamicConfigManager() {
        return paymentDynamicConfigManager;
    }

    public GspNotificationAgent getNotificationAgent() {
        return notificationAgent;
    }

    public GspBridge getBridge() {
        return bridge;
    }

    public Application getApplication() {
        return appContext;
    }

    public static GspEnvironment create(Application application) throws GspException {
        if (instance != null) {
            throw new GspException("Environment has been initialize twice");
        }

        // The check above also blocks this call when BasicEnvironment.create already filled the
        // slot.
        instance = new GspEnvironment();
        ((GspEnvironment)instance).init(application);
        return (GspEnvironment)instance;
    }

    public static GspEnvironment getInstance() {
        // The cast throws ClassCastException when the environment was created through
        // BasicEnvironment.create instead of this class.
        return (GspEnvironment)BasicEnvironment.getInstance();
    }


    protected GspEnvironment() {
        super();
    }

    protected void init(Application appContext) throws GspException {
        this.appContext = appContext;

        super.init(appContext, GspResConfig.getGspAppId(appContext),
                GspResConfig.getDcServerNode(appContext),
                GspResConfig.getDcUniqueKey(appContext),
                GspResConfig.getDcPlatform(appContext),
                GspResConfig.getDcSubPlatform(appContext),
                GspResConfig.getDefaultZoneId(appContext),
                GspResConfig.getDefaultServerId(appContext),
                GspResConfig.getDefaultServerName(appContext));

        // The configured name must be a class that implements GspBridge and has an accessible
        // no-argument constructor, because newInstance uses it.
        String bridgeClassName = GspResConfig.getBridgeClassName(appContext);
        try {
            bridge = (GspBridge)Class.forName(bridgeClassName).newInstance();
        } catch (Exception ex) {
            Log.e(TAG, "Unable to init '" + bridgeClassName + "' for GspBridge", ex);
            // Any loading or casting failure is logged and then ends the whole process with exit
            // status 1. Once init returns, bridge is therefore non-null.
            System.exit(1);
        }

        gspDynamicConfigManager = new GspDynamicConfigManager(this);
        PerformanceCounter.getInstance().add("GspDynamicConfigManager created");
        paymentDynamicConfigManager = new PaymentDynamicConfigManager(this);
        PerformanceCounter.getInstance().add("PaymentDynamicConfigManager created");
        notificationAgent = new GspNotificationAgent(this);

        PerformanceCounter.getInstance().add("GspNotificationAgent created");
    }

    public void initNotification(){
        // notificationAgent is set only at the end of init, so this check covers calls made before
        // create has finished.
        if (notificationAgent != null){
            notificationAgent.init(this);
        }
    }

    @Override
    public void changeGameUserId(String gameUserId, String gameRoleName) {
        super.changeGameUserId(gameUserId, gameRoleName);
        // Runs after the base method, so the bridge sees the updated user id; an empty id throws
        // before the bridge is called.
        getBridge().setExtraFunction();
    }

    @Override
    public void changeGameUserId(String gameUserId, String gameZoneId, String gameServerId, String gameServerName, String gameRoleId, String gameRoleName) throws GspException {
        super.changeGameUserId(gameUserId, gameZoneId, gameServerId, gameServerName, gameRoleId, gameRoleName);
        getBridge().setExtraFunction();
    }
}
