/*
 * Holds the two user-facing messages as static fields that init overwrites for a language.
 */
package com.misarel.webview.utils;

/**
 * The web view's messages in the page language: "zh-hans" (the default), "zh-hant", else English.
 */
public class Constants {
    /**
     * These start in zh-hans, so text read before init is in the default language.
     */
    public static String NETWORK_NOT_AVAILABLE_TIPS = "网络不可用，请检查网络设置";
    public static String WEBVIEW_TIME_TIPS = "网络较慢，请耐心等待";

    public static void init(String lang) {
        // Matching ignores case, so "ZH-HANT" works; null or any other tag takes English.
        if ("zh-hans".equalsIgnoreCase(lang)) {
            NETWORK_NOT_AVAILABLE_TIPS = "网络不可用，请检查网络设置";
            WEBVIEW_TIME_TIPS = "网络较慢，请耐心等待";
        } else if ("zh-hant".equalsIgnoreCase(lang)) {
            NETWORK_NOT_AVAILABLE_TIPS = "網路無法使用，請檢查網路設定";
            WEBVIEW_TIME_TIPS = "網路較慢，請耐心等候";
        } else {
            NETWORK_NOT_AVAILABLE_TIPS = "Network not available, please check your network settings";
            WEBVIEW_TIME_TIPS = "The network is slow, please wait";
        }
    }
}
