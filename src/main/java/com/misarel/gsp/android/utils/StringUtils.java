package com.misarel.gsp.android.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * String helpers of the GSP code. The UTF-8 coders never throw: UTF-8 is always supported.
 */
public class StringUtils {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** URL-safe Base64 ("-" and "_") to UTF-8 text. */
    public static String webSafeBase64DecodeToString(String s) {
        return new String(Base64.decode(s, Base64.URL_SAFE), StandardCharsets.UTF_8);
    }

    /** Form URL encoding in UTF-8; null gives an empty string. */
    public static String urlEnocdeUtf8(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String urlDecodeUtf8(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String join(String[] parts, String separator) {
        return String.join(separator, parts);
    }

    public static byte[] getUtf8Bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
