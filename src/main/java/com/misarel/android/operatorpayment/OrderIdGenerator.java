package com.misarel.android.operatorpayment;

import java.util.UUID;

public class OrderIdGenerator {

    /**
     * A new id on every call.
     */
    public static String genOrderId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
