/*
 * Runs a runtime permission request for code outside an activity flow and reports the outcome
 * through an InvokeCallback. doCheckPermissions stores the callback in a static field and starts
 * this activity from MainActivityHolder.ACTIVITY, passing the permission names as an extra.
 * onCreate either succeeds at once when everything is already granted or asks the system.
 * onRequestPermissionsResult turns the answer into onSuccess or onError before finishing.
 */
package com.misarel.AndroidClover.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.misarel.android.InvokeCallback;
import com.misarel.android.MainActivityHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CheckPermissionsActivity extends  Activity
{
    private static final String TAG =CheckPermissionsActivity.class.getName();
    /**
     * Static because the activity instance started later has no other path to the callback. A
     * second doCheckPermissions call before the first one finishes replaces it.
     */
    public static InvokeCallback callback;

    /**
     * Only the map's values are used as permission names; keys are ignored. An empty map calls
     * onSuccess directly without starting the activity.
     */
    public static void doCheckPermissions(Map<String,String> args, InvokeCallback cb)
    {
        Log.i(TAG, "CheckPermissionsActivity:doCheckPermissions");
        List<String> list = new ArrayList<String>();
        for (String per : args.values()) {
            Log.i(TAG, "Add Check permission " + per);
            list.add(per);
        }
        if(list.isEmpty()) {
            Log.i(TAG, "Empty permission");
            cb.onSuccess(null);
            return;
        }
        String[] permissions=list.toArray(new String[list.size()]);
        callback = cb;
        Intent intent = new Intent(MainActivityHolder.ACTIVITY, CheckPermissionsActivity.class);
        intent.putExtra("permission", permissions);
        MainActivityHolder.ACTIVITY.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "-----onCreate CheckPermissionsActivity ");
        String[] permission=getIntent().getStringArrayExtra("permission");

        if(permission!=null&&permission.length!=0)//如果需要的权限都已经有了，那么直接调用方法
        {
            boolean needRequestPermissions = false;
            for(String per:permission)
            {
                int hasPermission = ContextCompat.checkSelfPermission(this, per);
                if(hasPermission != PackageManager.PERMISSION_GRANTED)
                {
                    Log.i(TAG , "needRequestPermissions");
                    needRequestPermissions = true;
                    break;
                }
            }

            // With no callback, the system request is still made even when everything is granted;
            // the result handler then just finishes.
            if(callback != null && !needRequestPermissions) {
                Log.i(TAG, "no need RequestPermissions");
                callback.onSuccess(null);
                finish();
                return;
            }
            Log.i(TAG , "requestPermissions");
            ActivityCompat.requestPermissions(this,permission,0);
        }
        else
        {
            Log.i(TAG ,"permissions null or length 0");
            if(callback != null) {
                callback.onSuccess(null);
            }
            finish();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (callback == null)
        {
            Log.i(TAG, "has no callback");
            finish();
            return;
        }

        // The first denied permission ends the check. Error 1 means the system would still show a
        // rationale, so the user can be asked again. Error 2 means it would not, which covers
        // denials with "don't ask again". An empty result array, as when the request is
        // interrupted, gives error 0. onSuccess is reported only if every entry is granted.
        if (grantResults.length > 0)
        {
            for (int i = 0; i <  grantResults.length; i++) {
                int result = grantResults[i];
                Log.i(TAG , permissions[i]);
                if (result == PackageManager.PERMISSION_DENIED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            permissions[i])) {
                        Log.i(TAG , "PERMISSION_DENIED");
                        callback.onError(1,"PERMISSION_DENIED");
                    } else {
                        Log.i(TAG, "PERMISSION_DENIED_DONT_ASK");
                        callback.onError(2, "PERMISSION_DENIED_DONT_ASK");
                    }
                    finish();
                    return;
                }
            }
            Log.i(TAG , "PERMISSION_GRANTED");
            callback.onSuccess(null);
        }
        else
        {
            Log.i(TAG , "grantResults length is 0");
            callback.onError(0,"grantResults length is 0");
        }
        finish();
    }
}
