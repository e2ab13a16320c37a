/*
 * Gives AgentWeb a container and the WebView inside it, both created once in the constructor.
 */
package com.misarel.webview;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.just.agentweb.IWebLayout;

/**
 * The layout AgentWeb loads the pages into: a frame holding one web view that fills it.
 */
public class SmartRefreshWebLayout implements IWebLayout<WebView, ViewGroup> {
    private final FrameLayout layout;
    private final WebView webView;

    /**
     * The views are built with the activity as context; as with any WebView, this must run on the
     * main thread.
     */
    public SmartRefreshWebLayout(Activity activity) {
        layout = new FrameLayout(activity);
        webView = new WebView(activity);
        // MATCH_PARENT on both sides makes the web view fill the frame.
        layout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public ViewGroup getLayout() {
        // Returns the same frame on every call, so AgentWeb places and reuses one view tree.
        return layout;
    }

    @Override
    public WebView getWebView() {
        return webView;
    }
}
