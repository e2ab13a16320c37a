/*
 * Short-lived activity that starts a Google Play purchase. onCreate finishes at once if the Sdk
 * has no pay callback. Otherwise it reads orderId and productId from its intent, registers itself
 * with the Sdk and calls buy. buy asks Sdk.callBuy to launch the purchase; on any result other
 * than OK it reports that code to the callback with null data and finishes.
 */
package com.misarel.gsp.android.googleplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class GoogleplayPayActivity extends Activity {
    static final String TAG = GoogleplayPayActivity.class.getName();
    /**
     * Same number as GooglePlayPaymentDelegate.CHANNEL_ID.
     */
    public static final int CHANNEL_NO = 53;
    public static final int API_VERSION = 3;
    String orderId;
    String productId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "????? onCreate ????? ");
        super.onCreate(savedInstanceState);

        // Checked first, because buy reports failures through this callback.
        if(Sdk.getInstance().getCallBack() == null){
            Log.e(TAG, "GooglePlay SdkPayCallBack is null !!!");
            finish();
            return;
        }

        orderId = getIntent().getStringExtra("orderId");
        productId = getIntent().getStringExtra("productId");

        Sdk.getInstance().setGooglePlayPaymentActivity(this);
        buy();
    }

    protected void buy(){
        int result = Sdk.getInstance().callBuy(this, productId, orderId);
        // On OK the activity stays open and is not finished here.
        if (result == Sdk.BILLING_RESPONSE_RESULT_OK) return;
        Log.e(TAG, "调起支付失败=" + result + " >>>>>>> orderId = " + orderId + " >>>>>>> productId = " + productId );
        Sdk.getInstance().getCallBack().payResult(result, null, null);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "????? onActivityResult ????? resultCode=" + resultCode);
    }

    @Override
    protected void onResume()
    {
        Log.i(TAG, "????? onResume ????? ");
        super.onResume();
    }
    @Override
    public void onDestroy(){
        Log.i(TAG, "????? onDestroy ????? ");
        super.onDestroy();
    }

}
