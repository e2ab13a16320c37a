// Stand-in for the Facebook SDK's AppEventsLogger: there is no Facebook server here, so each event
// is only written to the log (tag "AppEventsLogger") with its parameters.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.TreeMap;

/**
 * Each event becomes one info log line of its name and its parameters sorted by key; a purchase,
 * for example, logs _valueToSum before fb_currency.
 */
public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("A context is needed");
        }
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        TreeMap<String, Object> sorted = new TreeMap<>();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                sorted.put(key, parameters.get(key));
            }
        }
        Log.i(TAG, eventName + " " + sorted);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
        Bundle event = parameters == null ? new Bundle() : new Bundle(parameters);
        event.putString("_valueToSum", purchaseAmount.toPlainString());
        event.putString("fb_currency", currency.getCurrencyCode());
        logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, event);
    }
}
