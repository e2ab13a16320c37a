/*
 * Answers two pre-send checks: airplane mode, and whether a ready SIM belongs to a given operator.
 * Both read system services through MainActivityHolder.ACTIVITY, which must be set before either
 * call.
 */
package com.misarel.android.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.misarel.android.MainActivityHolder;
import com.misarel.android.MetaInfo;

/**
 * Device states that decide whether an operator SMS can be sent. Reads them through
 * MainActivityHolder.ACTIVITY.
 */
public class DeviceStateChecker {

    private static DeviceStateChecker instance;

    public static synchronized DeviceStateChecker getInstance() {
        if (instance == null) {
            instance = new DeviceStateChecker();
        }
        return instance;
    }

    public boolean isAirPlaneModeOn() {
        // A missing setting reads as 0, so it counts as off.
        return Settings.Global.getInt(MainActivityHolder.ACTIVITY.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * True when a SIM is ready and belongs to the given operator.
     */
    public boolean isSimCardAlready(MetaInfo.NetOperatorType operatorType) {
        TelephonyManager tm = (TelephonyManager) MainActivityHolder.ACTIVITY.getSystemService(Context.TELEPHONY_SERVICE);
        // No telephony service, or a SIM in any state but ready, answers false before the operator
        // is looked at.
        if (tm == null || tm.getSimState() != TelephonyManager.SIM_STATE_READY) {
            return false;
        }
        // Asking for UNKNOWN matches any SIM whose code is null or not in the table.
        return getOperatorType(tm.getSimOperator()) == operatorType;
    }

    /**
     * The operator of a SIM from its MCC+MNC code.
     */
    private static MetaInfo.NetOperatorType getOperatorType(String simOperator) {
        // Guarded because a switch on a null String throws NullPointerException.
        if (simOperator == null) {
            return MetaInfo.NetOperatorType.UNKNOWN;
        }
        // Exact string match: for example, "46001" gives CHINA_UNICOM, and any code not listed
        // gives UNKNOWN.
        switch (simOperator) {
            case "46000":
            case "46002":
            case "46004":
            case "46007":
            case "46008":
                return MetaInfo.NetOperatorType.CHINA_MOBILE;
            case "46001":
            case "46006":
            case "46009":
                return MetaInfo.NetOperatorType.CHINA_UNICOM;
            case "46003":
            case "46005":
            case "46011":
                return MetaInfo.NetOperatorType.CHINA_TELECOM;
            default:
                return MetaInfo.NetOperatorType.UNKNOWN;
        }
    }
}
