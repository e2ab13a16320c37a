/*
 * Implements the platform share hooks by building an Android ACTION_SEND intent and launching it
 * through the system chooser on MainActivityHolder.ACTIVITY. Link sharing reuses the text path,
 * and image-link sharing reuses the image path. All share data comes from the para map: "text" and
 * "title" for text, plus "thumb" as a file path for images.
 */
package com.misarel.gsp.android;

import android.content.Intent;
import android.net.Uri;

import com.misarel.android.InvokeCallback;
import com.misarel.android.MainActivityHolder;
import com.misarel.android.platform.ShareDelegate;

import java.io.File;
import java.util.List;
import java.util.Map;

public class AndroidShareDelegate implements ShareDelegate {
    @Override
    public void shareText(boolean needPreview, Map<String, String> para, InvokeCallback callback) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // Missing keys yield null extras. The same "title" value fills EXTRA_TITLE, EXTRA_SUBJECT
        // and the chooser heading.
        intent.putExtra(Intent.EXTRA_TEXT, para.get("text"));
        intent.putExtra(Intent.EXTRA_TITLE, para.get("title"));
        intent.putExtra(Intent.EXTRA_SUBJECT, para.get("title"));
        intent.setType("text/plain");
        MainActivityHolder.ACTIVITY.startActivity(Intent.createChooser(intent, para.get("title")));
    }

    @Override
    public void shareLink(boolean needPreview, Map<String, String> para, InvokeCallback callback) {
        // A link is shared as plain text, so the caller must put the link inside para's "text"
        // entry.
        shareText(needPreview, para, callback);
    }

    @Override
    public void shareImage(boolean needPreview, Map<String, String> para, InvokeCallback callback) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(para.get("thumb"))));
        // Unlike shareText, text and title extras are added only when their keys are present in
        // the map.
        if (para.containsKey("text")) {
            intent.putExtra(Intent.EXTRA_TEXT, para.get("text"));
        }
        if (para.containsKey("title")) {
            intent.putExtra(Intent.EXTRA_TITLE, para.get("title"));
        }
        // The MIME type is always image/jpeg, whatever format the file at "thumb" has.
        intent.setType("image/jpeg");
        MainActivityHolder.ACTIVITY.startActivity(Intent.createChooser(intent, para.get("title")));
    }

    @Override
    public void shareImageLink(boolean needPreview, Map<String, String> para, InvokeCallback callback) {
        shareImage(needPreview, para, callback);
    }

    @Override
    public void sendInviteMessage(List<String> usrsToInvite, Map<String, String> para, InvokeCallback callback) {
    }

    @Override
    public void setPackageNames(String[] packageNames) {
    }

    @Override
    public void shareTextWithPackageNames(boolean needPreview, Map<String, String> paras, InvokeCallback callback) {

    }

    @Override
    public void shareLinkWithPackageNames(boolean needPreview, Map<String, String> paras, InvokeCallback callback) {

    }

    @Override
    public void shareImageWithPackageNames(boolean needPreview, Map<String, String> paras, InvokeCallback callback) {

    }

    @Override
    public void shareImageLinkWithPackageNames(boolean needPreview, Map<String, String> paras, InvokeCallback callback) {

    }
}
