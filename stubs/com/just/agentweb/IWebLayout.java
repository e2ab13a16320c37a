/*
 * Stand-in for AgentWeb's IWebLayout (com.just.agentweb; AgentWeb is not served on Maven Central):
 * a layout that holds the web view AgentWeb loads into.
 */
package com.just.agentweb;

import android.view.ViewGroup;
import android.webkit.WebView;

public interface IWebLayout<T extends WebView, V extends ViewGroup> {

    /** The layout AgentWeb adds to its parent; it holds the web view. */
    V getLayout();

    T getWebView();
}
