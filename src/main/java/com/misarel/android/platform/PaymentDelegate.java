package com.misarel.android.platform;

import com.misarel.android.InvokeCallback;

import java.util.Map;

/**
 * A payment channel that Lua registers in APSManager by class name and calls through.
 */
public interface PaymentDelegate {
    String generateOrderId();

    void buy(String orderId, Map<String, Object> extraRequestParams, InvokeCallback callback);
}
