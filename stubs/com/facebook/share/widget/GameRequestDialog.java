// Stand-in for the Facebook SDK's game request dialog. Showing it opens the Facebook screen (the
// stand-in com.facebook.FacebookActivity) for a result, with the request in the intent; the app
// hands that result to its CallbackManager, which passes it here. RESULT_OK with the extras
// "request_id" and "recipients" is a request sent, RESULT_CANCELED is a cancel, any other answer
// an error. The stand-in screen sends nothing, so on this device a request ends cancelled.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;

public class GameRequestDialog {
    /** The request code of the game request screen. */
    public static final int REQUEST_CODE = 0xFB02;
    public static final String EXTRA_REQUEST_ID = "request_id";
    public static final String EXTRA_RECIPIENTS = "recipients";

    private final Activity activity;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Result> callback) {
        ((CallbackManager.ByRequestCode) callbackManager).register(REQUEST_CODE,
                new CallbackManager.ResultHandler() {
                    @Override
                    public void onResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_OK && data != null
                                && data.getStringExtra(EXTRA_REQUEST_ID) != null) {
                            List<String> to = data.getStringArrayListExtra(EXTRA_RECIPIENTS);
                            callback.onSuccess(new Result(data.getStringExtra(EXTRA_REQUEST_ID),
                                    to == null ? new ArrayList<String>() : to));
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            callback.onCancel();
                        } else {
                            callback.onError(new FacebookException("Game request failed, the screen answered " + resultCode));
                        }
                    }
                });
    }

    public void show(GameRequestContent content) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putExtra("message", content.getMessage());
        intent.putExtra("title", content.getTitle());
        if (content.getRecipients() != null) {
            intent.putStringArrayListExtra("to", new ArrayList<String>(content.getRecipients()));
        }
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /** A request that was sent: its id and the friends it went to. */
    public static class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        public Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
