/*
 * Answers two kinds of question for other code. One is whether a package is installed, found by
 * asking the package manager and treating a not-found error as false. The other is which release
 * channel this build is, found by comparing the apk_channel string resource with a fixed name. The
 * one-argument install check and both channel checks read from MainActivityHolder.ACTIVITY, so
 * that activity must be set before they are called.
 */
package com.misarel.AndroidClover;

import android.content.Context;
import android.content.pm.PackageManager;

import com.misarel.android.MainActivityHolder;
import com.misarel.android.utils.StringUtil;

public class AppUtil {

    /**
     * 检测packageName的程序是否安装
     */
    public static boolean isAppInstalled(String packageName) {
        // Blank names return false before any context is looked up.
        if (StringUtil.isBlank(packageName)) return false;
        final Context context = MainActivityHolder.ACTIVITY.getApplicationContext();
        return isAppInstalled(context, packageName);
    }

    /**
     * 检测packageName的程序是否安装
     *
     * @param context     上下文
     * @param packageName 包名
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        final PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 是否 hecard 渠道包
     */
    public static boolean isHecard() {
        String str = MainActivityHolder.ACTIVITY.getResources().getString(com.misarel.gsp.android.googleplay.R.string.apk_channel);
        return "hecard".equals(str);
    }

    /**
     * 是否 heglobal 渠道包
     */
    public static boolean isHeglobal() {
        String string = MainActivityHolder.ACTIVITY.getResources().getString(
                com.misarel.gsp.android.googleplay.R.string.apk_channel);
        return "heglobal".equals(string);
    }
}
