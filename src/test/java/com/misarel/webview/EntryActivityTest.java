/*
 * Tests EntryActivity, the web support screen opened with a Sdk_config and a user-info map carried
 * in the intent. ShadowPostingWebView records each POST, and loaded finds the current WebView and
 * finishes its page by hand, because Robolectric loads nothing. The tests cover the signed POST
 * body, a bind URL loaded once by GET before the tabs POST, the back and close buttons, and
 * closing on a missing parameter or with no network.
 */
package com.misarel.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.misarel.AndroidClover.R;
import com.misarel.testutil.ShadowPostingWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {
    private static final String FAQ = "http://support.example/fans/faq.php";

    /** The config MainActivity.loadFC builds: one FAQ tab, loaded by POST. */
    private static Sdk_config loadFcConfig() {
        // With setIs_post(true), each tab's URL is loaded by POST rather than GET.
        Sdk_config config = new Sdk_config();
        ArrayList<Tab_config> tabs = new ArrayList<>();
        tabs.add(tab(FAQ));
        config.setTab_configs(tabs);
        config.setIs_post(true);
        config.setBack_btn_id(R.drawable.faq_return);
        config.setClose_btn_id(R.drawable.guanbi);
        config.setTop_bar_bg(R.mipmap.titleee);
        return config;
    }

    private static Tab_config tab(String url) {
        Tab_config tab = new Tab_config();
        tab.setTab_url(url);
        tab.setNoselect_bgm(R.drawable.kf);
        tab.setSelected_bgm(R.drawable.ku2);
        tab.setTab_top_bgm(R.drawable.upkf);
        return tab;
    }

    /** The user info the game hands to MainActivity.loadFC. */
    private static HashMap<String, Object> userInfo(String lang) {
        // "secret" only signs the request and never appears in the body; "lang" is put only when
        // given, and it picks the language of the toast text.
        HashMap<String, Object> info = new HashMap<>();
        info.put("app", "clover");
        info.put("uid", "1001");
        info.put("level", "12");
        info.put("name", "Ann Lee");
        info.put("secret", "s3cret");
        if (lang != null) {
            info.put("lang", lang);
        }
        return info;
    }

    private static EntryActivity open(Sdk_config config, HashMap<String, Object> userInfo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EntryActivity.class);
        intent.putExtra("userInfo", userInfo);
        intent.putExtra("sdk_config", config);
        // setup takes the activity through create, start and resume to a visible state, so its
        // views can be searched at once.
        return Robolectric.buildActivity(EntryActivity.class, intent).setup().get();
    }

    /**
     * Searches depth first and returns the first WebView it meets, or null when the tree holds
     * none.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The current tab's web view, after its page has finished loading (which stops the slow-load timer). */
    private static WebView loaded(EntryActivity activity) {
        WebView web = webView(activity.findViewById(R.id.webViewContainer));
        ShadowPostingWebView shadow = Shadow.extract(web);
        // Hands over lastPostUrl as the finished URL; in the bind-URL test that is null, because
        // the page came by GET.
        shadow.getWebViewClient().onPageFinished(web, shadow.lastPostUrl);
        return web;
    }

    /**
     * Splits each pair at its first '=' only, so "d=e=f" maps d to "e=f"; a pair with no '=' at
     * all would throw.
     */
    private static Map<String, String> form(String text) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        return map;
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // Masking with 0xff and formatting as %02x give two lowercase hex digits per byte: -1
            // becomes "ff" and 10 becomes "0a".
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    @Test
    public void faqTabPostsUserInfoSignedWithSecret() throws Exception {
        EntryActivity activity = open(loadFcConfig(), userInfo(null));
        View loading = activity.findViewById(R.id.loading_animation);
        assertEquals(View.VISIBLE, loading.getVisibility());

        WebView web = loaded(activity);
        ShadowPostingWebView shadow = Shadow.extract(web);
        assertEquals(FAQ, shadow.lastPostUrl);
        assertNull(shadow.getLastLoadedUrl());
        assertEquals(View.GONE, loading.getVisibility());

        String body = new String(shadow.lastPostData, StandardCharsets.UTF_8);
        assertFalse(body.contains("s3cret"));
        // sign is expected as the last parameter, so parts[0] is the whole form and parts[1] is
        // the signature.
        String[] parts = body.split("&sign=");
        Map<String, String> params = form(parts[0]);
        assertEquals("clover", params.get("app"));
        assertEquals("1001", params.get("uid"));
        assertEquals("12", params.get("level"));
        assertEquals("Ann Lee", params.get("name"));
        assertTrue(params.containsKey("time"));
        // The signature is the MD5 of the decoded form text with the secret appended.
        assertEquals(md5(URLDecoder.decode(parts[0], "UTF-8") + "s3cret"), parts[1]);
    }

    @Test
    public void bindUrlLoadsOnceByGetThenTabsPost() {
        // The bind URL already has a query ("?code=7"), so the user parameters are expected to
        // follow with "&" instead of "?".
        String bind = "http://support.example/index.php/bind/wx?code=7";
        String second = "http://support.example/fans/news.php";
        Sdk_config config = loadFcConfig();
        config.getTab_configs().add(tab(second));
        config.setBind_url(bind);
        EntryActivity activity = open(config, userInfo(null));

        WebView first = loaded(activity);
        ShadowPostingWebView shadow = Shadow.extract(first);
        assertTrue(shadow.getLastLoadedUrl().startsWith(bind + "&app=clover&"));
        assertTrue(shadow.getLastLoadedUrl().contains("&sign="));
        // The bind page comes by GET, so no POST has been made yet.
        assertNull(shadow.lastPostUrl);

        ViewGroup tabs = activity.findViewById(R.id.tabLayout);
        // With two tabs configured, the tab bar's parent container is shown.
        assertEquals(View.VISIBLE, ((View) tabs.getParent()).getVisibility());
        // Clicking the second tab gives a new WebView that POSTs to the second URL, rather than
        // reusing the first view.
        tabs.getChildAt(1).performClick();
        WebView next = loaded(activity);
        assertNotSame(first, next);
        assertEquals(second, ((ShadowPostingWebView) Shadow.extract(next)).lastPostUrl);
    }

    @Test
    public void backWalksHistoryAndCloseFinishes() {
        EntryActivity activity = open(loadFcConfig(), userInfo(null));
        WebView web = loaded(activity);
        ShadowPostingWebView shadow = Shadow.extract(web);
        // Two history entries leave exactly one step to go back.
        shadow.pushEntryToHistory(FAQ);
        shadow.pushEntryToHistory(FAQ + "?q=7");

        // Back goes one step through the page history instead of closing the screen.
        activity.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With one entry left there is nothing to go back to, so the back button neither goes back
        // again nor finishes the activity.
        activity.findViewById(R.id.btn_back).performClick();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void missingParamClosesWithoutPostingThePreviousPlayer() {
        // Opens and finishes a complete session first, so the test can show that the next opening,
        // which lacks "level", does not post the earlier player's data.
        open(loadFcConfig(), userInfo(null)).finish();
        HashMap<String, Object> info = userInfo(null);
        info.put("uid", "2002");
        info.remove("level");

        EntryActivity activity = open(loadFcConfig(), info);

        // The screen finishes before its web view container is set up.
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.webViewContainer));
    }

    @Test
    public void noNetworkToastsAndCloses() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network stands for no connection at all.
        shadowOf(cm).setActiveNetworkInfo(null);

        // lang "en" selects the English toast text checked below.
        EntryActivity activity = open(loadFcConfig(), userInfo("en"));

        assertEquals("Network not available, please check your network settings",
                ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(activity.findViewById(R.id.webViewContainer));
    }
}
