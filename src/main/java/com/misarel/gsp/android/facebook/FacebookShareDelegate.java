/*
 * Shares text, links and images to Facebook through the SDK's ShareDialog, and opens the request
 * and invite screens. One dialog and one CallbackManager are built in onActivityCreate and kept in
 * static fields. onActivityResult must pass results to that manager so the dialog's success, error
 * or cancel callback runs. Each share method builds ShareContent from the args map and hands it to
 * callShare. callShare allows one pending share at a time by keeping the caller's callback in
 * _shareCallback until a result arrives.
 */
package com.misarel.gsp.android.facebook;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.misarel.android.BaseActivity;
import com.misarel.android.InvokeCallback;
import com.misarel.android.MainActivityHolder;
import com.misarel.android.SocialPlatformHelper;
import com.misarel.android.platform.ShareDelegate;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class FacebookShareDelegate implements ShareDelegate, SocialPlatformHelper {

    private static final String TAG = FacebookShareDelegate.class.getName();

    /**
     * Path prefixes read by readImageFromFile. The HTTP prefix is compared case-insensitively and
     * sends the path to a URL fetch. The apk and assets prefixes are stripped before an asset
     * lookup.
     */
    private static final String FULL_PATH_PREFIX = "assets/";
    private static final String FULL_PATH_PREFIX_HTTP = "http:/";
    private static final String FULL_PATH_PREFIX_APK = "apk:/";

    /**
     * Callback of the share in flight. While it is non-null, callShare rejects new shares. It is
     * cleared once a result is delivered, either by a dialog callback or by the start-up timer.
     */
    private static InvokeCallback _shareCallback = null;
    /**
     * These are static, so the dialog and its manager outlive new instances and are built only on
     * the first onActivityCreate. This manager is separate from the one Sdk holds.
     */
    private static CallbackManager callbackManager = null;
    private static ShareDialog shareDialog = null;

    public void onApplicationCreate(Application app) {
    }

    public void onAppAttachBaseContext(Application app, Context base) {
    }

    public void onActivityCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreate");
        // Both fields are set together, so this block runs once per process. Later activities
        // reuse a dialog bound to whichever activity was current at that time.
        if (shareDialog == null && callbackManager == null) {
            Log.d(TAG, "onActivityCreate2");
            callbackManager = CallbackManager.Factory.create();
            shareDialog = new ShareDialog(MainActivityHolder.ACTIVITY);
            // Each outcome reports to the pending caller and then clears _shareCallback, so the
            // next share is accepted. Dialog errors use code 1, while rejections made in this
            // class use code 0.
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    Log.d(TAG, "share success:"+result.toString());
                    if (_shareCallback != null) {
                        _shareCallback.onSuccess(null);
                    }
                    _shareCallback = null;
                }
                @Override
                public void onError(FacebookException error) {
                    Log.w(TAG, "share error:"+error.getMessage());
                    if (_shareCallback != null) {
                        _shareCallback.onError(1, error.getMessage());
                    }
                    _shareCallback = null;
                }
                @Override
                public void onCancel() {
                    Log.d(TAG, "share cancel");
                    if (_shareCallback != null) {
                        _shareCallback.onCancel();
                    }
                    _shareCallback = null;
                }
            });
        }
    }

    private Timer timer;
    /**
     * Starting the activity while a share is pending sets a fallback. Unless onActivityResult
     * cancels the timer first, the caller gets onCancel after 5000 ms. Any earlier timer is
     * cancelled, so at most one is armed.
     */
    public void onActivityStart() {
        if (_shareCallback != null && callbackManager != null) {
            Log.d(TAG, "onActivityStart");
            if (timer != null) timer.cancel();
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "onActivityStart timer called");
                    if (timer != null){
                        timer.cancel();
                        timer = null;
                    }

                    if (_shareCallback != null) {
                        _shareCallback.onCancel();
                    }
                    _shareCallback = null;
                }
            };
            timer.schedule(task, 5000);
        }
    }

    public void onActivityRestart() {
    }

    public void onActivityResume() {
    }

    public void onActivityPause() {
    }

    public void onActivityStop() {
    }

    public void onActivityDestroy() {
    }

    /**
     * The host activity's onActivityResult must call this. Forwarding here is what fires the
     * dialog callbacks. Dropping the timer stops a second, cancel result for the same share.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            Log.d(TAG, "onActivityResult");
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if (timer != null){
            Log.d(TAG, "onActivityResult timer cancel");
            timer.cancel();
            timer = null;
        }
    }

    public void onActivityNewIntent(Intent intent) {
    }

    public void setPackageNames(String[] packageNames) {
    }

    @Override
    public void shareText(boolean needLogin, Map<String, String> args, InvokeCallback callback) {
        Log.i(TAG, "start share text!!!! params=" + args.toString());
        String title = args.get("title");
        String text = args.get("text");
        String thumb = args.get("thumb");

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse("http://game.example/index.html"))
                .setQuote(text)
                .build();
        callShare(content,callback);
    }

    @Override
    public void shareImage(boolean needLogin, Map<String, String> args, InvokeCallback callback) {
        Log.i(TAG, "start share image!!!! params=" + args.toString());
        String title = args.get("title");
        String text = args.get("text");
        String thumb = args.get("thumb");

        BaseActivity act = MainActivityHolder.ACTIVITY;
        String imageFile = args.get("image");
        Bitmap bitmap = readImageFromFile(imageFile);
        if (bitmap == null) {
            Log.w(TAG, "image is null");
            callback.onError(0, "image is null");
            return;
        }

        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(bitmap)
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .setShareHashtag(new ShareHashtag.Builder()
                        .setHashtag(title)
                        .build())
                .build();
        callShare(content,callback);
    }

    @Override
    public void shareLink(boolean needLogin, Map<String, String> args, InvokeCallback callback) {
        Log.i(TAG, "start share link!!!! params=" + args.toString());
        String title = args.get("title");
        String text = args.get("text");
        String thumb = args.get("thumb");
        String link = args.get("link");

        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(link))
                .setShareHashtag(new ShareHashtag.Builder()
                        .setHashtag(title)
                        .build())
                .setQuote(text)
                .build();
        callShare(content,callback);
    }

    @Override
    public void shareImageLink(boolean needLogin, Map<String, String> args, InvokeCallback callback) {
        shareLink(needLogin,args,callback);
    }

    @Override
    public void shareImageWithPackageNames(boolean needLogin, Map<String, String> args, InvokeCallback callback) {
        shareImage(needLogin,args,callback);
    }

    /**
     * This goes to shareImage, so the image arg is required here.
     */
    @Override
    public void shareImageLinkWithPackageNames(boolean needLogin, Map<String, String> args, InvokeCallback callback) {
        shareImage(needLogin,args,callback);
    }

    @Override
    public void shareTextWithPackageNames(boolean needLogin, Map<String, String> args, InvokeCallback callback) {
        shareText(needLogin, args, callback);
    }

    @Override
    public void shareLinkWithPackageNames(boolean needLogin, Map<String, String> args, InvokeCallback callback) {
        shareLink(needLogin, args, callback);
    }

    @Override
    public void sendInviteMessage(List<String> openids, Map<String, String> args, InvokeCallback callback) {

    }

    /**
     * Rejects with code 0 when a share is already pending or when onActivityCreate has not built
     * the dialog yet. The callback is stored only when the dialog is actually shown, so a rejected
     * call leaves no pending state.
     */
    private void callShare(ShareContent content, InvokeCallback callback) {
        if (_shareCallback != null) {
            Log.w(TAG, "share callback is not null");
            callback.onError(0, "share callback is not null");
            return;
        }
        if (shareDialog == null) {
            Log.w(TAG, "share delegete is not init");
            callback.onError(0, "share delegete is not init");
            return;
        }

        if (ShareDialog.canShow(content.getClass())) {
            shareDialog.show(content);
            _shareCallback = callback;
        } else {
            Log.w(TAG, "facebook app is needed");
            callback.onError(0, "facebook app is needed");
        }
    }

    /**
     * Opens the URL and decodes it on the calling thread. An IOException is swallowed and gives
     * null, and so does a stream that BitmapFactory cannot decode.
     */
    private Bitmap readImageFromURL(String urlPath) {
        Bitmap result = null;

        try {
            InputStream is = new URL(urlPath).openStream();
            result = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
        }

        return result;
    }

    /**
     * Resolves filePath in this order: HTTP URL, absolute file path, then APK asset. For example,
     * 'apk:/img/a.png' and 'assets/img/a.png' both open asset 'img/a.png', while 'img/a.png' is
     * opened as is. filePath must be non-null. Read errors are logged and return null.
     */
    private Bitmap readImageFromFile(String filePath) {

        if (filePath.toLowerCase(Locale.US).startsWith(FULL_PATH_PREFIX_HTTP)) {
            return readImageFromURL(filePath);
        }

        Bitmap result = null;

        try {
            // detect if file path points to file system
            InputStream is;
            if (filePath.startsWith("/")) {
                is = new FileInputStream(filePath);
            } else {
                // try to read file from APK assets
                String assetPath = filePath;
                // Only one prefix is stripped, and the apk prefix is tested first.
                if (filePath.startsWith(FULL_PATH_PREFIX_APK)) {
                    assetPath = filePath.substring(FULL_PATH_PREFIX_APK.length());
                }
                else if (filePath.startsWith(FULL_PATH_PREFIX)) {
                    assetPath = filePath.substring(FULL_PATH_PREFIX.length());
                }

                is = MainActivityHolder.ACTIVITY.getAssets().open(assetPath);
            }


            result = BitmapFactory.decodeStream(is);
            is.close();
        } catch (IOException e) {
            Log.e(TAG, "readImageFromFile error:filePath="+filePath, e);
        }

        return result;
    }

    /**
     * A null or empty list finishes at once with onSuccess and opens no screen. Otherwise the
     * callback is stored on the Sdk singleton, replacing any earlier one. FacebookRequestActivity
     * then starts with title, msg and the ids. uids must be an ArrayList for the cast to succeed.
     */
    public static void request(List<String> uids, String title, String msg, InvokeCallback callback) {

        Log.i(TAG, "start FacebookShareDelegate request in java ~~~ title=" + title + " message=" + msg);
        Log.i(TAG, "friendOpenIds.size() = " + (uids == null ? 0 : uids.size()));
        if (uids == null || uids.size() <= 0) {
            callback.onSuccess(null);
            return;
        }
        Sdk.getInstance().setRequestCallback(callback);
        Intent intent = new Intent(MainActivityHolder.ACTIVITY, FacebookRequestActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("msg",msg);
        intent.putStringArrayListExtra("uids",(ArrayList<String>)uids);
        MainActivityHolder.ACTIVITY.startActivity(intent);
    }

    /**
     * Works like request but adds no uids extra and has no empty-list shortcut, so the screen
     * always opens.
     */
    public static void invite(String title, String msg, InvokeCallback callback) {

        Log.i(TAG, "start FacebookShareDelegate request in java ~~~ title=" + title + " message=" + msg);
        Sdk.getInstance().setRequestCallback(callback);
        Intent intent = new Intent(MainActivityHolder.ACTIVITY, FacebookRequestActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("msg",msg);
        MainActivityHolder.ACTIVITY.startActivity(intent);

    }

}
