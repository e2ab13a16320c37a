/*
 * Extends PaymentDelegate with one extra method that returns a consumer name.
 */
package com.misarel.android.operatorpayment;

import com.misarel.android.platform.PaymentDelegate;

public interface OPPayment extends PaymentDelegate {
    String getConsumerName();
}
