/*
 * Routes share requests to whichever ShareDelegate APSManager supplies for the current share type,
 * through one shared instance. setShareType looks up and stores that delegate. Each forwarding
 * method then checks it: if present, the arguments pass through unchanged; if null, callOnError
 * reports failure to the callback on the GL thread. setShareType has to be called before any share
 * method, otherwise each call ends in that error.
 */
package com.misarel.hellolua.aps.proxy;

import com.misarel.android.InvokeCallback;
import com.misarel.android.MainActivityHolder;
import com.misarel.android.platform.ShareDelegate;
import com.misarel.hellolua.aps.APSManager;

import java.util.List;
import java.util.Map;

public class APSShareProxy implements ShareDelegate {
    /**
     * Held in a static field, so every caller shares the same shareType and delegate.
     */
    private static APSShareProxy instance;
    private int shareType;
    private ShareDelegate shareDelegate;


    /**
     * Creates the instance on the first call and returns that same object on each later call.
     */
    public static APSShareProxy getInstance() {
        if (instance == null) {
            instance = new APSShareProxy();
        }
        return instance;
    }

    /**
     * The type is stored even when the lookup returns null. The old delegate is overwritten, so
     * later share calls go to callOnError rather than to the previous delegate.
     */
    public void setShareType(int type){
        shareType = type;
        shareDelegate = APSManager.getInstance().getShareDelegate(type);
    }

    public int getShareType(){
        return shareType;
    }

    /**
     * Rather than invoking the callback directly, posts it to the GL thread with code 0 and a
     * fixed message, so failures arrive through the activity's runOnGLThread.
     */
    private void callOnError(final InvokeCallback callback) {
        MainActivityHolder.ACTIVITY.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                callback.onError(0, "share delegate is null");
            }
        });
    }

    /**
     * Package names are ignored here and never reach the delegate. The WithPackageNames methods
     * below forward only the flag, the params map and the callback.
     */
    @Override
    public void setPackageNames(String[] packageNames) {

    }

    @Override
    public void shareImage(boolean withCallback, Map<String, String> params, InvokeCallback callback) {
        if (shareDelegate != null) {
            shareDelegate.shareImage(withCallback, params, callback);
        } else {
            callOnError(callback);
        }
    }

    @Override
    public void shareImageLink(boolean withCallback, Map<String, String> params, InvokeCallback callback) {
        if (shareDelegate != null) {
            shareDelegate.shareImageLink(withCallback, params, callback);
        } else {
            callOnError(callback);
        }
    }

    @Override
    public void shareText(boolean withCallback, Map<String, String> params, InvokeCallback callback) {
        if (shareDelegate != null) {
            shareDelegate.shareText(withCallback, params, callback);
        }
        else {
            callOnError(callback);
        }
    }

    @Override
    public void shareLink(boolean withCallback, Map<String, String> params, InvokeCallback callback) {
        if (shareDelegate != null) {
            shareDelegate.shareLink(withCallback, params, callback);
        }
        else {
            callOnError(callback);
        }
    }

    @Override
    public void shareImageWithPackageNames(boolean withCallback, Map<String, String> params, InvokeCallback callback) {
        if (shareDelegate != null) {
            shareDelegate.shareImageWithPackageNames(withCallback, params, callback);
        } else {
            callOnError(callback);
        }
    }

    @Override
    public void shareImageLinkWithPackageNames(boolean withCallback, Map<String, String> params, InvokeCallback callback) {
        if (shareDelegate != null) {
            shareDelegate.shareImageLinkWithPackageNames(withCallback, params, callback);
        } else {
            callOnError(callback);
        }
    }

    @Override
    public void shareTextWithPackageNames(boolean withCallback, Map<String, String> params, InvokeCallback callback) {
        if (shareDelegate != null) {
            shareDelegate.shareTextWithPackageNames(withCallback, params, callback);
        }
        else {
            callOnError(callback);
        }
    }

    @Override
    public void shareLinkWithPackageNames(boolean withCallback, Map<String, String> params, InvokeCallback callback) {
        if (shareDelegate != null) {
            shareDelegate.shareLinkWithPackageNames(withCallback, params, callback);
        }
        else {
            callOnError(callback);
        }
    }

    /**
     * Returns the delegate chosen by the last setShareType call. It is null before any call, or
     * when APSManager had none for that type.
     */
    public ShareDelegate getShareDelegate(){
        return shareDelegate;
    }

    /**
     * Unlike the share methods, this passes the friends list through, with the same null-delegate
     * fallback.
     */
    @Override
    public void sendInviteMessage(List<String> friends, Map<String, String> params, InvokeCallback callback) {
        if (shareDelegate != null) {
            shareDelegate.sendInviteMessage(friends, params, callback);
        }
        else {
            callOnError(callback);
        }
    }
}
