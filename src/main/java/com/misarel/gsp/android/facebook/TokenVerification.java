/*
 * Checks a login token against a verification server off the main thread. verify builds a URL from
 * a string resource plus the platform and the URL-encoded user id and token, then reads the reply
 * as JSON. It reports on the UI thread: status "0" gives onVerifySuccess with the whole object,
 * and any other status or any exception gives onVerifyFailure.
 */
package com.misarel.gsp.android.facebook;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.googleplay.R;
import com.misarel.gsp.android.utils.ContextUtils;
import com.misarel.gsp.android.utils.HttpUtils;
import com.misarel.gsp.android.utils.StringUtils;

import org.json.JSONObject;

public class TokenVerification {
    private static String TAG = "TokenVerification";

    public static interface VerificationCallback {
        void onVerifySuccess(JSONObject data);
        void onVerifyFailure();
    }

    public void verify(final Activity activity, final String uid,
                       final String token, final VerificationCallback callback) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            protected Void doInBackground(Void... params) {
                try {
                    String url = activity.getResources().getString(R.string.gsp_login_verify_url) + "?platform=" + GspDcAgent.getInstance().getPlatform() + "&userId=" + StringUtils.urlEnocdeUtf8(uid) + "&token=" + StringUtils.urlEnocdeUtf8(token);
                    // log the request without the token
                    Log.i(TAG, url.substring(0, url.indexOf("&token=")));
                    String returnStr = HttpUtils.stringFromUrl(url);
                    Log.i(TAG, returnStr);
                    // A reply that is not valid JSON throws here and falls into the failure path
                    // below.
                    final JSONObject jsObj = new JSONObject(returnStr);
                    // optString returns an empty string when status is missing, and that counts as
                    // failure.
                    final String status = jsObj.optString("status");
                    // Results are posted to the UI thread because doInBackground runs on a worker
                    // thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ("0".equals(status)) callback.onVerifySuccess(jsObj);
                            else callback.onVerifyFailure();
                        }
                    });
                } catch (Exception ex) {
                    Log.e(TAG, "Unable to check token", ex);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onVerifyFailure();
                        }
                    });
                }
                return null;
            }
        };
        ContextUtils.executeTask(task, new Void[0]);
    }
}
