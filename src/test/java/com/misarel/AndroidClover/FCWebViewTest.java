/*
 * Starts FCWebView with a url extra, the way the game opens a fan page, and checks that the
 * activity's web view loaded exactly that url.
 */
package com.misarel.AndroidClover;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FCWebViewTest {

    @Test
    public void fanPageLoadsGivenUrl() {
        String url = "https://fans.example/clover";
        // As MainActivity.openFansLike starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FCWebView.class);
        intent.putExtra("url", url);
        FCWebView activity = Robolectric.buildActivity(FCWebView.class, intent).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // The web view is read as the first child of the content frame, so the test relies on
        // FCWebView setting it as the whole content view.
        WebView web = (WebView) content.getChildAt(0);
        // The shadow records the last url handed to the web view for loading.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }
}
