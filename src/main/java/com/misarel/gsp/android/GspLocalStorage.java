/*
 * Static helpers that read and write strings in an app-private SharedPreferences file, using the
 * KEY enum's constant names as preference keys. The shorter overloads go to the default store
 * named by GSPCLIENTCONFIG, and the storeName overloads can target other files. Reads without a
 * default return "" for a missing key.
 */
package com.misarel.gsp.android;

import android.content.Context;
import android.content.SharedPreferences;

public class GspLocalStorage {

    /**
     * Stored data is keyed by these exact constant names through toString, so renaming a constant
     * makes previously saved values unreachable.
     */
    public static enum KEY {
        init_orders,
        pay_failed_orders,
        installKey,
        metahive_game_userid,
        metahive_game_partion,
        metahive_game_serverid,
        metahive_game_roleid,
        dc_user_activate_11,
        dc_start_16,
        gsp_config_info,
        payment_config_info,
        gcm_notification_token
    }

    private static final String GSPCLIENTCONFIG = "misarel_gsp_local_setting";

    public static String getStringValueByKey(Context context, KEY key){
        return  getStringValueByKey(context, key, "");
    }

    public static String getStringValueByKey(Context context, KEY key, String defaultValue){

        return getStringValueByKey(context, GSPCLIENTCONFIG, key, defaultValue);
    }

    public static void setStringValueByKey(Context context, KEY key, String value){
        setStringValueByKey(context, GSPCLIENTCONFIG, key, value);
    }

    public static void setStringValueByKey(Context context, String storeName, KEY key, String value){
        // MODE_PRIVATE keeps the file readable only by this app.
        SharedPreferences sharedPrefences = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefences.edit();
        editor.putString(key.toString(), value);
        // commit writes synchronously on the calling thread; its success result is not checked.
        editor.commit();
    }

    public static String getStringValueByKey(Context context, String storeName, KEY key, String defaultValue){
        SharedPreferences sharedPrefences = context.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        return sharedPrefences.getString(key.toString(), defaultValue);
    }

    public static String getStringValueByKey(Context context, String storeName, KEY key){
        return getStringValueByKey(context, storeName, key, "");
    }
}
