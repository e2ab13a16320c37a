/*
 * Singleton entry for the Gash flow. pay first stores the callback in GashPayActivity's static
 * field and then starts that activity with the token and coid extras. This order puts the callback
 * in place before the activity can report a result.
 */
package com.misarel.gsp.android.gash;

import android.app.Activity;
import android.content.Intent;

public class Sdk {
    protected static Sdk instance = new Sdk();

    protected Sdk() {}

    public static Sdk getInstance(){
        return instance;
    }

    public void pay(Activity activity, String token, String coid, SdkPayCallBack payCallBack){
        GashPayActivity.callBack = payCallBack; //将回调交给GashPayActivity
        Intent intent = new Intent(activity, GashPayActivity.class);
        intent.putExtra("TOKEN",token);
        intent.putExtra("COID",coid);
        activity.startActivity(intent);//启动SDK的启动activity
    }

    public interface SdkPayCallBack{
        public void payResult(int requestCode, int resultCode, Intent data);
    }
}
