/*
 * Declares share operations for text, image, link and image-link content, each in a plain form and
 * a WithPackageNames form. Every one takes a boolean ui flag, a string map and an InvokeCallback.
 * The interface also has setPackageNames and sendInviteMessage, which adds a list of friend
 * strings. The five PARAM_ constants are string values declared beside these maps.
 */
package com.misarel.android.platform;

import com.misarel.android.InvokeCallback;

import java.util.List;
import java.util.Map;

public interface ShareDelegate {
    public static final String PARAM_LINK = "link";
    public static final String PARAM_THUMB = "thumb";
    public static final String PARAM_TEXT = "text";
    public static final String PARAM_IMAGE = "image";
    public static final String PARAM_TITLE = "title";

    public abstract void shareText(boolean ui, Map<String, String> map, InvokeCallback callback);

    public abstract void shareImage(boolean ui, Map<String, String> map, InvokeCallback callback);

    public abstract void shareLink(boolean ui, Map<String, String> map, InvokeCallback callback);

    public abstract void shareImageLink(boolean ui, Map<String, String> map, InvokeCallback callback);

    public abstract void shareTextWithPackageNames(boolean ui, Map<String, String> map, InvokeCallback callback);

    public abstract void shareImageWithPackageNames(boolean ui, Map<String, String> map, InvokeCallback callback);

    public abstract void shareLinkWithPackageNames(boolean ui, Map<String, String> map, InvokeCallback callback);

    public abstract void shareImageLinkWithPackageNames(boolean ui, Map<String, String> map, InvokeCallback callback);

    public abstract void setPackageNames(String[] pns);

    /**
     * 发送邀请信息
     */
    public abstract void sendInviteMessage(List<String> friends, Map<String, String> map,
                                           InvokeCallback callback);
}
