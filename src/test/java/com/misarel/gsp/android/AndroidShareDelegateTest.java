/*
 * Checks under Robolectric that the share delegate opens a chooser over a send intent, for plain
 * links and for image links, taking the title, text and thumb from the parameter map. setUp fills
 * the map. Each test then calls the delegate and uses sent(). That helper takes the next started
 * activity from the host and asserts the fields both kinds share. It also checks that the callback
 * recorded nothing, then returns the inner send intent for the checks that depend on the type.
 */
package com.misarel.gsp.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.misarel.testutil.CallRecorder;
import com.misarel.testutil.DialogHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** The GSP system share sheet: a chooser over ACTION_SEND; the callback is never called. */
@RunWith(RobolectricTestRunner.class)
public class AndroidShareDelegateTest {
    /**
     * A real activity, taken through its lifecycle by setUp; its shadow records the intents
     * started on it.
     */
    private DialogHostActivity host;
    private final AndroidShareDelegate delegate = new AndroidShareDelegate();
    private final CallRecorder cb = new CallRecorder();
    private final Map<String, String> para = new HashMap<>();

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(DialogHostActivity.class).setup().get();
        para.put("title", "Share it");
        para.put("text", "come and play https://clover.example");
    }

    /**
     * Call this once per share: getNextStartedActivity consumes the intent, so a second call would
     * find none. The empty call list is compared in its string form, "[]".
     */
    private Intent sent() {
        Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share it", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("come and play https://clover.example", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Share it", send.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("[]", cb.calls.toString());
        return send;
    }

    /** A link travels as the text, with the title as title and subject. */
    @Test
    public void sharesLinkAsText() {
        delegate.shareLink(true, para, cb);
        Intent send = sent();
        assertEquals("text/plain", send.getType());
        assertEquals("Share it", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** An image link shares the "thumb" file as a JPEG stream, with the text. */
    @Test
    public void sharesImageLinkAsThumbFile() {
        // The file is never written; only its path reaches the delegate, and the test compares the
        // file Uri built from that path.
        File thumb = new File(host.getCacheDir(), "thumb.jpg");
        para.put("thumb", thumb.getAbsolutePath());
        delegate.shareImageLink(true, para, cb);
        Intent send = sent();
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(thumb), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(send.hasExtra(Intent.EXTRA_SUBJECT));
    }
}
