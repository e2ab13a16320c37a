/*
 * Maps each result to the fixed number the game receives: 1 to 3 for general failures, 100 and up
 * for transaction failures.
 */
package com.misarel.gsp.android.exception;

/**
 * Result codes handed to the game. 0 is success, so no error has the value 0.
 */
public enum GspErrorCode {
    SUCCESS(0),
    UNKNOWN(1),
    NET_ERROR(2),
    INVALID_ARGUMENT(3),
    TRANSACTION_UNKNOWN(100),
    TRANSACTION_NEED_LOGIN(101),
    TRANSACTION_INVALID_ARGUMENT(102),
    TRANSACTION_INIT_FAILURE(103),
    TRANSACTION_NO_ORDER(104),
    TRANSACTION_DUPLICATED_ORDER(105),
    TRANSACTION_VERIFY_FAILURE(106),
    TRANSACTION_CONSUMER_FAILURE(107),
    TRANSACTION_GAME_SERVER_ERROR(108),
    TRANSACTION_GAME_CONFIGURATION_ERROR(109),
    TRANSACTION_GSP_PAYMENT_SERVER_CHECK_ERROR(110),
    TRANSACTION_GSP_PAYMENT_SERVER_PAY_ERROR(111);

    private final int value;

    GspErrorCode(int value) {
        this.value = value;
    }

    /**
     * Hand the game this value, not ordinal(): TRANSACTION_UNKNOWN has ordinal 4 but value 100.
     */
    public int getValue() {
        return value;
    }
}
