// Stand-in for the Adjust SDK's AdjustEvent: an event token with its order id and revenue.
package com.adjust.sdk;

public class AdjustEvent {
    final String eventToken;
    String orderId;
    Double revenue;
    String currency;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public void setRevenue(double revenue, String currency) {
        this.revenue = revenue;
        this.currency = currency;
    }
}
