/*
 * Shows a Facebook game-request dialog built from the launching Intent's extras. The outcome goes
 * to the request callback held by the Sdk singleton, and then the activity closes itself. The
 * dialog's result arrives through onActivityResult, which forwards it to the callback manager
 * registered with the dialog.
 */
package com.misarel.gsp.android.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;
import com.misarel.android.InvokeCallback;

import java.util.HashMap;
import java.util.Map;

public class FacebookRequestActivity extends Activity
{
	private static final String TAG = FacebookRequestActivity.class.getName();

	private GameRequestDialog requestDialog;
	private CallbackManager callbackManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The SDK is initialized before the callback manager and dialog are created.
		FacebookSdk.sdkInitialize(getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		requestDialog = new GameRequestDialog(this);

		requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {
					public void onSuccess(GameRequestDialog.Result result) {
						Log.i(TAG, "FB request onSuccess in FacebookRequestActivity");
						Map<String, String> params = new HashMap<String, String>();
						String id = result.getRequestId();
						Log.i(TAG, "getRequestId = "+id);
						params.put("id", id);

						String recipient = "";
						// Recipients are joined with commas, so a then b gives "a,b", and no
						// recipients give an empty string.
						for (String to : result.getRequestRecipients()){
							Log.i(TAG, "getRequestRecipients = "+to);
							if (recipient.length() == 0)
								recipient = recipient + to;
							else
								recipient = recipient + "," +to;
						}
						params.put("RequestRecipients", recipient);

						// The Sdk may hold no callback, in which case the outcome is only logged.
						InvokeCallback callback = Sdk.getInstance().getRequestCallback();
						if (callback != null)
							callback.onSuccess(params);

						// Every outcome, whether success, cancel or error, finishes this activity.
						FacebookRequestActivity.this.finish();
					}

					public void onCancel() {
						Log.i(TAG, "FB request onCancel in FacebookRequestActivity");
						InvokeCallback callback = Sdk.getInstance().getRequestCallback();
						if (callback != null)
							callback.onCancel();
						FacebookRequestActivity.this.finish();
					}

					public void onError(FacebookException exception) {
						Log.e(TAG, "FB request onError in FacebookRequestActivity, " + exception.getMessage(), exception);
						InvokeCallback callback = Sdk.getInstance().getRequestCallback();
						if (callback != null)
							callback.onError(0, exception.getMessage());

						FacebookRequestActivity.this.finish();
					}
				});

		// The extras msg, title and uids supply the message, the title and the recipient list.
		Intent intent = getIntent();
		Log.i(TAG, "!!!!!!!!!!!"+intent.getStringExtra("msg"));
		GameRequestContent content = new GameRequestContent.Builder()
				.setMessage(intent.getStringExtra("msg"))
				.setTitle(intent.getStringExtra("title"))
				.setRecipients(intent.getStringArrayListExtra("uids"))
				.build();

		requestDialog.show(content);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the callback registered on the dialog would not receive the
		// result.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
