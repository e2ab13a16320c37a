/*
 * Parses a pay reply into a JSON object and exposes its result word, its message and its orders,
 * wrapping each order in an OrderResult.
 */
package com.misarel.gsp.android.payment;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import java.util.ArrayList;
import java.util.List;

/**
 * The payment server's reply to a pay request: {"result","message","orders":[...]}.
 */
public class PaymentResult {
    private final JSONObject json;

    private PaymentResult(JSONObject json) {
        this.json = json;
    }

    /** Null for an empty reply. */
    public static PaymentResult fromJSON(String text) throws ParseException {
        // Empty or null text is not an error: the caller gets null and must check for it.
        if (text == null || text.isEmpty()) {
            return null;
        }
        // A reply whose top level is not an object, such as "[]", ends in ClassCastException, not
        // ParseException.
        return new PaymentResult((JSONObject) new JSONParser().parse(text));
    }

    public String getExtractResult() {
        return (String) json.get("result");
    }

    public String getResultMessage() {
        return (String) json.get("message");
    }

    /** Null when the reply has no orders. */
    public Iterable<OrderResult> getResults() {
        JSONArray orders = (JSONArray) json.get("orders");
        if (orders == null) {
            return null;
        }
        // Builds a new list on every call. An empty "orders" array gives an empty list, and an
        // entry that is not an object throws ClassCastException.
        List<OrderResult> results = new ArrayList<OrderResult>(orders.size());
        for (Object o : orders) {
            results.add(new OrderResult((JSONObject) o));
        }
        return results;
    }
}
