package com.misarel.gsp.android.payment;

import com.misarel.gsp.android.exception.GspErrorCode;

/**
 * The payment server's result words.
 */
public class ResultCode {

    /** "success" is SUCCESS; any other result is a payment server error. */
    public static GspErrorCode errorCodeFromResultCode(String result) {
        return "success".equals(result) ? GspErrorCode.SUCCESS : GspErrorCode.TRANSACTION_GSP_PAYMENT_SERVER_PAY_ERROR;
    }
}
