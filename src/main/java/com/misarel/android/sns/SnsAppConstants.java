/*
 * Collects string and int constants for third-party login, payment, sharing and channel ids; as
 * interface members every field is implicitly public static final and each nested enum is
 * implicitly static. The QQ_-prefixed strings are mostly key names and fixed values, and the
 * CHANNEL_ codes are numeric strings. Three enums each wrap one app id string behind getWxAppId,
 * so callers pick an id by enum constant rather than by raw string.
 */
package com.misarel.android.sns;

public interface SnsAppConstants {
    String QQ_APPID = "YOUR_QQ_APP_ID";
    String QQ_APPID_V2 = "YOUR_QQ_APP_ID_V2";

    String QQ_APPKEY = "YOUR_QQ_APP_KEY";
    String QQ_APPKEY_V2 = "YOUR_QQ_APP_KEY_V2";
    /**
     * QQ_PF_KEY and QQ_PF_KEY_VALUE hold the same text, as do QQ_SESSION_ID and QQ_OPENID, so
     * comparing against either member of a pair gives the same result.
     */
    String QQ_PF_KEY = "pfkey";
    String QQ_SESSION_ID = "openid";
    String QQ_SESSION_TYPE = "kp_actoken";
    String QQ_SESSION_ID_NO_LOGIN = "hy_gameid";
    String QQ_SESSION_TYPE_NO_LOGIN = "st_dummy";
    String QQ_EVN_RELEASE = "release";
    String QQ_EVN_TEST = "test";
    String QQ_PF_KEY_VALUE = "pfkey";
    String QQ_OPENID = "openid";
    String QQ_ACCESS_TOKEN = "access_token";
    String QQ_EXPIRES_IN = "expires_in";
    String QQ_PF = "pf";
    String QQ_SCOPE = "all";
    String QQ_PAY_TOKEN = "pay_token";
    String QQ_LOGIN_OPENID = "login_openid";
    String QQ_RET = "ret";
    String QQ_MSG = "msg";
    String QQ_PF_VALUE = "openmobile_android-2001-android";

    String CHANNEL_DUOKU = "12999";
    String CHANNEL_BAIDUAPP = "13744";
    String CHANNEL_91 = "14076";
    String CHANNEL_TIEBA = "14447";
    String CHANNEL_HAO123 = "14446";

    /**
     * Each constant carries its own id string: name() gives the constant's identifier,
     * getWxAppId() gives the stored string, and the two are not interchangeable.
     */
    enum WechatShareAppId {
        // 微信分享
        HE("YOUR_WECHAT_APP_ID_HE"),
        HE_TEST("YOUR_WECHAT_APP_ID_HE_TEST"),
        YINGYONGBAO("YOUR_WECHAT_APP_ID_YINGYONGBAO"),
        WANDOUJIA("YOUR_WECHAT_APP_ID_WANDOUJIA"),
        QIHOO("YOUR_WECHAT_APP_ID_QIHOO"),
        EGAME("YOUR_WECHAT_APP_ID_EGAME"),
        MIPAD("YOUR_WECHAT_APP_ID_MIPAD"),
        JINLI_PRE("YOUR_WECHAT_APP_ID_JINLI_PRE"),
        HUAWEI("YOUR_WECHAT_APP_ID_HUAWEI"),
        COOLPAD_PRE("YOUR_WECHAT_APP_ID_COOLPAD_PRE"),
        LENOVO_PRE("YOUR_WECHAT_APP_ID_LENOVO_PRE"),
        SJ("YOUR_WECHAT_APP_ID_SJ"),
        JJ("YOUR_WECHAT_APP_ID_JJ"),
        DK("YOUR_WECHAT_APP_ID_DK"),
        ZTE_MINI_PRE("YOUR_WECHAT_APP_ID_ZTE_MINI_PRE"),
        ASUS_PRE("YOUR_WECHAT_APP_ID_ASUS_PRE"),
        DOOV_PRE("YOUR_WECHAT_APP_ID_DOOV_PRE"),
        VIVO("YOUR_WECHAT_APP_ID_VIVO"),
        ZX_PRE("YOUR_WECHAT_APP_ID_ZX_PRE"),;

        /**
         * Assigned only in the constructor and never changed afterwards, though not declared
         * final.
         */
        private String wxAppId;

        WechatShareAppId(String wxAppId) {
            this.wxAppId = wxAppId;
        }

        public String getWxAppId() {
            return wxAppId;
        }
    }

    enum WechatPayAppId {
        // 微信支付
        OPPO("YOUR_WECHAT_PAY_APP_ID_OPPO"),
        JINLI("YOUR_WECHAT_PAY_APP_ID_JINLI"),
        KUAIKAN("YOUR_WECHAT_PAY_APP_ID_KUAIKAN"),;

        private String wxAppId;

        WechatPayAppId(String wxAppId) {
            this.wxAppId = wxAppId;
        }

        public String getWxAppId() {
            return wxAppId;
        }
    }

    enum WechatOauthAppId {
        // 三方oauth列入在内的
        HE("YOUR_WECHAT_APP_ID_HE"),
        MOB("YOUR_WECHAT_OAUTH_APP_ID_MOB"),
        WWW("YOUR_WECHAT_OAUTH_APP_ID_WWW"),
        OPPO("YOUR_WECHAT_OAUTH_APP_ID_OPPO"),
        CTSTORE("YOUR_WECHAT_OAUTH_APP_ID_CTSTORE"),
        CMGAME("YOUR_WECHAT_OAUTH_APP_ID_CMGAME"),
        ;

        private String wxAppId;

        WechatOauthAppId(String wxAppId) {
            this.wxAppId = wxAppId;
        }

        public String getWxAppId() {
            return wxAppId;
        }
    }

    // 小米
    String MI_PLATFORM_NAME = "mi";
    int MI_APP_ID = 0;
    String MI_APP_KEY = "YOUR_MI_APP_KEY";

    String QQ_PLATFORM_NAME = "yingyongbao";
}
