package com.misarel.webview;

import com.misarel.gsp.android.utils.SecretUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the player's identity for the web pages and builds the parameters sent with each page
 * request: the user info plus the time, sorted by key as "k=v&...", and "sign", the MD5 of that
 * string (values not encoded) followed by the secret. The secret itself is never sent.
 */
public class GspProxy {
    private static GspProxy instance;

    private String app;
    private String secret;
    private String uid;
    private Map<String, ?> userInfo;

    public static synchronized GspProxy getInstance() {
        if (instance == null) {
            instance = new GspProxy();
        }
        return instance;
    }

    public void init(String app, String secret, String uid, Map<String, ?> userInfo) {
        this.app = app;
        this.secret = secret;
        this.uid = uid;
        this.userInfo = userInfo;
    }

    public String build_param() {
        TreeMap<String, String> params = new TreeMap<>();
        if (userInfo != null) {
            for (Map.Entry<String, ?> entry : userInfo.entrySet()) {
                params.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        params.put("app", app);
        params.put("uid", uid);
        params.put("time", String.valueOf(System.currentTimeMillis() / 1000));

        StringBuilder plain = new StringBuilder();
        StringBuilder encoded = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            String sep = plain.length() == 0 ? "" : "&";
            plain.append(sep).append(entry.getKey()).append('=').append(entry.getValue());
            encoded.append(sep).append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return encoded + "&sign=" + SecretUtils.getMD5Str(plain + secret);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
