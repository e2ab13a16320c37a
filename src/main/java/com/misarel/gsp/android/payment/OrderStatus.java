package com.misarel.gsp.android.payment;

/**
 * The state of an order on the payment server.
 */
public enum OrderStatus {
    INIT, SUCCESS, GAME_SERVER_FAILURE, CHARGE_BACK, FRAUD, CANCELLED, NO_ORDER, UNKNOWN
}
