/*
 * Trampoline activity for the Gash flow. It copies the TOKEN and COID extras from its launching
 * intent into a new intent and starts SdkActivity for a result. When that result arrives, it
 * passes the request code, result code and data to the static callBack set by Sdk.pay, then closes
 * itself.
 */
package com.misarel.gsp.android.gash;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nordaro.gpclientsdk.SdkActivity;

public class GashPayActivity extends Activity {
    static final String TAG = GashPayActivity.class.getName();
    /**
     * Must be assigned before this activity starts, because onActivityResult calls it directly.
     */
    public static Sdk.SdkPayCallBack callBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String token = intent.getStringExtra("TOKEN");//从启动activity的intent中拿出token
        String coid = intent.getStringExtra("COID");//从启动activity的intent中拿出coid

        Intent activityIntent = new Intent(this, SdkActivity.class);//启动SdkActivity的intent
        activityIntent.putExtra("TOKEN", token);
        activityIntent.putExtra("COID", coid);

        startActivityForResult(activityIntent, 1);//sdk调用
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        callBack.payResult(requestCode, resultCode, data);
        finish();
    }
}
