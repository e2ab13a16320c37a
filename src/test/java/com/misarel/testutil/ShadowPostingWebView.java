package com.misarel.testutil;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's ShadowWebView records loadUrl but lets postUrl fall through to a no-op provider.
 * This shadow (registered for all tests in robolectric.properties, so every test keeps the one
 * configuration) also records the last POST.
 */
@Implements(WebView.class)
public class ShadowPostingWebView extends ShadowWebView {
    public String lastPostUrl;
    public byte[] lastPostData;

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        lastPostUrl = url;
        lastPostData = postData;
    }
}
