// Stand-in for the Facebook SDK's share dialog. Posting to Facebook needs the Facebook app, which
// is not on this device, so no content can be shown: canShow answers false (unless test code adds
// the content type to showable), and a show that is tried anyway ends with an error to the
// registered callback.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

import java.util.HashSet;
import java.util.Set;

public class ShareDialog {
    /** The content types that canShow accepts; none on this device. */
    public static final Set<Class<?>> showable = new HashSet<Class<?>>();
    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return showable.contains(contentType);
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
    }

    public void show(ShareContent content) {
        if (callback != null) {
            callback.onError(new FacebookException("Cannot show " + content.getClass().getSimpleName()
                    + " in " + activity + ": the Facebook app is not installed"));
        }
    }
}
