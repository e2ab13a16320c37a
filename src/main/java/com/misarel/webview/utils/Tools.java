package com.misarel.webview.utils;

public class Tools {

    /** True for null and for empty text; any other object counts as present. */
    public static boolean isNullOrEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        return false;
    }
}
