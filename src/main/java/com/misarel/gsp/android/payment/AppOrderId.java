package com.misarel.gsp.android.payment;

import com.misarel.gsp.android.exception.GspException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * The order made by the payment init reply: {"result":"success","order_id":...} plus what the
 * channel needs from it.
 */
public class AppOrderId {
    private final String orderId;
    private final JSONObject json;

    private AppOrderId(String orderId, JSONObject json) {
        this.orderId = orderId;
        this.json = json;
    }

    /** Refuses a reply that is not a success or has no order id, with the server's message. */
    public static AppOrderId fromJson(String text) throws GspException {
        JSONObject json;
        try {
            json = (JSONObject) new JSONParser().parse(text);
        } catch (ParseException | ClassCastException e) {
            throw new GspException("Invalid order init reply: " + text);
        }
        Object orderId = json.get("order_id");
        if (!"success".equals(json.get("result")) || orderId == null) {
            throw new GspException("Order init failed: " + json.get("message"));
        }
        return new AppOrderId(String.valueOf(orderId), json);
    }

    public String getOrderId() {
        return orderId;
    }

    public JSONObject getJson() {
        return json;
    }
}
