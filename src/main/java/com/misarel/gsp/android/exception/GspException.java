package com.misarel.gsp.android.exception;

/**
 * A GSP setup or request failed.
 */
public class GspException extends Exception {
    public GspException(String message) {
        super(message);
    }
}
