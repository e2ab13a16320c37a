/*
 * Wraps one parsed order object and reads its fields on demand, without validating them.
 */
package com.misarel.gsp.android.payment;

import org.json.simple.JSONObject;

/**
 * One order of a payment server reply: {"order_id","result","message","state"}.
 */
public class OrderResult {
    private final JSONObject json;

    /**
     * Package-private: instances come from PaymentResult.getResults.
     */
    OrderResult(JSONObject json) {
        this.json = json;
    }

    public String getOrderId() {
        Object id = json.get("order_id");
        // String.valueOf keeps a numeric id usable, so 1234 gives "1234".
        return id == null ? null : String.valueOf(id);
    }

    public String getResultType() {
        return (String) json.get("result");
    }

    public String getMessage() {
        return (String) json.get("message");
    }

    public OrderStatus getState() {
        Object state = json.get("state");
        // An absent state reads as UNKNOWN. Any other value, number or string, is passed on as its
        // text.
        return state == null ? OrderStatus.UNKNOWN : PaymentChannel.paymentResultFromString(String.valueOf(state));
    }
}
