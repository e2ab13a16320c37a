/*
 * Maps numeric payment codes (1 to 14, and 22) to payment delegate class names, with a lazily
 * built delegate per constant. APSManager uses only getType, to recognise code 1 for its x86
 * check. It builds its own payment instances from caller-supplied names, so delegates cached here
 * are separate objects from those it registers. Every constant passes no helper class, so
 * getHelperClazz returns null.
 */
package com.misarel.hellolua.aps;

import com.misarel.android.platform.PaymentDelegate;
import com.misarel.android.utils.LogUtils;

public enum PaymentType {
    /* ================== Payment Type =================== */
    CHINA_MOBILE(1, "com.misarel.android.operatorpayment.iap.IAPPayment"),
    CHINA_UNICOM(2, "com.misarel.android.operatorpayment.uni.UniPayment"),
    CHINA_TELECOM(3, "com.misarel.android.operatorpayment.telecom.TelecomPayment"),
    WDJ(4, "com.misarel.android.platform.wandoujia.WandoujiaPaymentDelegate"),
    QQ(5, "com.misarel.android.platform.tencent.TencentPaymentDelegate"),
    MI(6, "com.misarel.android.platform.xiaomi.MiGamePaymentDelegate"),
    QIHOO(7, "com.misarel.android.platform.qihoo.QihooPaymentDelegate"),
    MDO(8, "com.misarel.android.operatorpayment.chinamobile.MdoPaymentDelegate"),
    CHINA_MOBILE_GAME(9, "com.misarel.android.operatorpayment.cmgame.CMGamePayment"),
    DUOKU(10, "com.misarel.hellolua.duoku.DuokuPaymentDelegate"),
    WECHAT(11, "com.misarel.clover.wechat.WechatPaymentDelegate"),
    ALIPAY(12, "com.misarel.clover.alipay.sdk.AliPaymentDelegate"),
    WO3PAY(13, "com.misarel.android.operatorpayment.uni.UniMultiPayment"),
    VIVO(14, "com.misarel.android.vivosdk.VivoPaymentDelegate"),
    /**
     * Codes 15 to 21 are unused, so typeOf returns null for them.
     */
    QQWALLET(22, "com.misarel.clover.tencent.MidasPaymentDelegate"),
    ;

    private int type;
    private String delegateClazz;
    private String helperClazz;
    private PaymentDelegate delegate;

    private static String TAG = PaymentType.class.getSimpleName();

    PaymentType(int type, String delegateClazz) {
        this(type, delegateClazz, null);
    }

    PaymentType(int type, String delegateClazz, String helperClazz) {
        this.type = type;
        this.delegateClazz = delegateClazz;
        this.helperClazz = helperClazz;
    }

    public int getType() {
        return type;
    }

    public String getDelegateClazz() {
        return delegateClazz;
    }

    public String getHelperClazz() {
        return helperClazz;
    }

    /**
     * Double-checked creation under this constant's lock. A failed load leaves the field null, and
     * later calls retry it.
     */
    public PaymentDelegate getDelegate() {
        if (delegate == null && delegateClazz != null) {
            synchronized (this) {
                if (delegate == null) {
                    try {
                        delegate = (PaymentDelegate) Class.forName(delegateClazz).newInstance();
                    } catch (Exception e) {
                        LogUtils.e(this.getClass().getSimpleName(), "getDelegate exception: " + e.toString());
                    }
                }
            }
        }
        return delegate;
    }

    /**
     * Returns the first constant whose code equals the argument, or null for codes such as 0 or
     * 15.
     */
    public static PaymentType typeOf(int type) {
        for (PaymentType paymentType : values()) {
            if (type == paymentType.getType()) {
                return paymentType;
            }
        }
        return null;
    }

}
