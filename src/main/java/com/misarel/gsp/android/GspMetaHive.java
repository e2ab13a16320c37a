/*
 * Holds the current game identity in memory: app id, user, zone, server and role. Only the user id
 * is also saved to local storage, so it can be recovered on a later run through
 * getGameUserIdInStorage. Setting a user id also registers any notification token saved earlier
 * with the push endpoint through GspNotificationAgent. One instance is owned by the environment,
 * and getInstance returns that one.
 */
package com.misarel.gsp.android;

import android.app.Application;
import android.util.Log;

import com.misarel.gsp.android.config.GspResConfig;
import com.misarel.gsp.android.notification.GspNotificationAgent;

public class GspMetaHive {

    private Application context = null;

    private String gspAppId;

    private String gameUserId;

    private String gameZoneId;

    private String gameServerId;

    private String gameServerName;

    private String gameRoleId;

    private String gameRoleName;

    public GspMetaHive(BasicEnvironment sysEnv, String gspAppId) {
        // The context comes from the environment's getApplication, which GspEnvironment overrides,
        // so that value must be set before this constructor runs.
        context = sysEnv.getApplication();
        this.gspAppId = gspAppId;
    }

    public static GspMetaHive getInstance() {
        return BasicEnvironment.getInstance().getMetaHive();
    }

    public String getGspAppId() {
        return gspAppId;
    }

    public void setGameUserId(String gameUserId, String gameRoleName) {
        this.gameUserId = gameUserId;
        this.gameRoleName = gameRoleName;
        GspLocalStorage.setStringValueByKey(context, GspLocalStorage.KEY.metahive_game_userid, gameUserId);

        // A null default tells "no token saved yet" apart from a stored empty string; only a saved
        // token triggers registration.
        String token = GspLocalStorage.getStringValueByKey(context, GspLocalStorage.KEY.gcm_notification_token, null);
        if (token != null) {
            Log.i("GcmNotification", "token is get from localstorage: " + token);
            // This local app id is read again from resources rather than taken from the field, and
            // it hides the field inside this block.
            String gspAppId = GspResConfig.getGspAppId(context);
            String key = GspResConfig.getNotificationKey(context);
            String url = GspResConfig.getNotificationPushUrl(context);

            GspNotificationAgent.getInstance().registerGsp(url, gspAppId, gameUserId, token, key);
        }
    }

    public String getGameUserId() {
        return gameUserId;
    }

    public String getGameUserIdInStorage(){
        // Prefers the id set during this run; otherwise it falls back to the stored id, or null if
        // none was ever saved.
        if(this.gameUserId != null){
            return this.gameUserId;
        }
        return GspLocalStorage.getStringValueByKey(context, GspLocalStorage.KEY.metahive_game_userid, null);
    }

    public void setGameUserId(String gameUserId, String gameZoneId, String gameServerId, String gameServerName, String gameRoleId, String gameRoleName) {
        // Persistence and notification registration happen inside this call, before the zone,
        // server and role id below are updated.
        this.setGameUserId(gameUserId, gameRoleName);
        this.gameZoneId = gameZoneId;
        this.gameServerId = gameServerId;
        this.gameServerName = gameServerName;
        this.gameRoleId = gameRoleId;
        this.gameRoleName = gameRoleName;
    }

    /**
     * Changes only the server fields and leaves the user and role untouched; the environment uses
     * it during init to store the default server.
     */
    public void setGameServer(String gameZoneId, String gameServerId, String gameServerName) {
        this.gameServerName = gameServerName;
        this.gameServerId = gameServerId;
        this.gameZoneId = gameZoneId;
    }

    public String getGameZoneId() {
        return this.gameZoneId;
    }

    public String getGameServerId() {
        return this.gameServerId;
    }

    public String getGameServerName() {
        return gameServerName;
    }

    public String getGameRoleId() {
        return gameRoleId;
    }

    public String getGameRoleName() {
        return this.gameRoleName;
    }

}
