package com.misarel.gsp.android.exception;

/**
 * The game called the GSP in a way its configuration does not allow.
 */
public class GspConfigurationError extends RuntimeException {
    public GspConfigurationError(String message) {
        super(message);
    }
}
