/*
 * Tests the share delegate that ShareType.PHONE builds, under Robolectric. Each share call must
 * start a system chooser titled from the "title" parameter and offering only ACTION_SEND intents,
 * with no callback call made. Image sources, whether a local file, an http address or an https
 * one, are re-encoded as a JPEG under share/ in the external files folder and offered through the
 * FileProvider URI SHARED with read permission. The package-name variants offer one intent per
 * configured package in order, and the error tests check when no chooser starts, when a toast is
 * shown and when onError 0 is reported. setUp clears the cached delegate and the provider roots so
 * that each test binds to its own activity and folders.
 */
package com.misarel.AndroidClover.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import com.misarel.android.platform.ShareDelegate;
import com.misarel.hellolua.aps.ShareType;
import com.misarel.testutil.CallRecorder;
import com.misarel.testutil.DialogHostActivity;
import com.misarel.testutil.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Sharing through the system chooser: share type 3, as the APS registry creates it for Lua. */
@RunWith(RobolectricTestRunner.class)
public class PhoneShareDelegateTest {
    /**
     * Every image share in these tests, whatever its source, must produce this one URI.
     */
    private static final Uri SHARED = Uri.parse("content://com.misarel.clover.global.fileprovider/share/clover_share_img.jpeg");
    private DialogHostActivity host;
    private ShareDelegate delegate;
    /**
     * Keeps each callback call as a string. A chooser start must leave it empty, and an unreadable
     * image adds "onError 0 uriString is null".
     */
    private CallRecorder cb;
    private String imagePath;

    @Before
    public void setUp() throws Exception {
        host = Robolectric.buildActivity(DialogHostActivity.class).setup().get();
        // A fresh process: the registry builds the delegate anew, holding this test's activity.
        Field cached = ShareType.class.getDeclaredField("delegate");
        cached.setAccessible(true);
        // Nulling the PHONE constant's cached field through reflection makes getDelegate below
        // construct a new delegate.
        cached.set(ShareType.PHONE, null);
        // and the file provider finds its roots in this test's folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        delegate = ShareType.PHONE.getDelegate();
        cb = new CallRecorder();
        // The local image for file-based shares is a red 4 by 3 PNG written to the cache folder;
        // its absolute path goes into the "image" or "thumb" parameter.
        File image = new File(host.getCacheDir(), "pic.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(png(Color.RED));
        }
        imagePath = image.getAbsolutePath();
    }

    /**
     * Encodes a 4 by 3 bitmap filled with one colour as a lossless PNG. assertSharesImage checks
     * that size and colour after the JPEG round trip.
     */
    private static byte[] png(int color) {
        Bitmap bmp = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Builds share parameters from key and value pairs, always adding the title "Share it" that
     * chooser() asserts. An odd number of arguments throws ArrayIndexOutOfBoundsException on
     * reading the last value.
     */
    private static Map<String, String> params(String... kv) {
        Map<String, String> map = new HashMap<>();
        map.put("title", "Share it");
        for (int i = 0; i < kv.length; i += 2) {
            map.put(kv[i], kv[i + 1]);
        }
        return map;
    }

    /** The chooser the delegate started, titled from "title"; returns the intents it offers. */
    private Intent[] chooser() {
        // Takes the next started activity, so each call consumes one chooser. A share that started
        // nothing would fail here on a null intent.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        assertEquals("Share it", started.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Parcelable[] initial = started.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // The chooser's own EXTRA_INTENT comes first, then any EXTRA_INITIAL_INTENTS. With two
        // package names that gives the first package's intent and then the second's.
        Intent[] offered = new Intent[1 + (initial == null ? 0 : initial.length)];
        offered[0] = started.getParcelableExtra(Intent.EXTRA_INTENT);
        for (int i = 1; i < offered.length; i++) {
            offered[i] = (Intent) initial[i - 1];
        }
        for (Intent send : offered) {
            assertEquals(Intent.ACTION_SEND, send.getAction());
        }
        // Checked after the chooser starts: the delegate must not have called the callback at all
        // by then.
        assertEquals("[]", cb.calls.toString());
        return offered;
    }

    /** The image the intent carries: the provider's URI, whose bytes are the shared JPEG of the picture. */
    private void assertSharesImage(Intent send, int color) throws Exception {
        assertEquals("image/*", send.getType());
        // Without this flag the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(SHARED, uri);
        byte[] served;
        // Reading through the content resolver goes through the FileProvider, so the served bytes
        // must equal the JPEG file on disk byte for byte.
        try (InputStream in = host.getContentResolver().openInputStream(uri)) {
            served = in.readAllBytes();
        }
        File file = new File(host.getExternalFilesDir(null), "share/clover_share_img.jpeg");
        assertArrayEquals(Files.readAllBytes(file.toPath()), served);
        Bitmap bmp = BitmapFactory.decodeByteArray(served, 0, served.length);
        assertEquals(4, bmp.getWidth());
        assertEquals(3, bmp.getHeight());
        // Pixel (1, 1) lies inside the 4 by 3 image, away from its left and top edges.
        int pixel = bmp.getPixel(1, 1);
        // JPEG is lossy: each channel within a few steps of the picture's.
        for (int shift = 0; shift <= 16; shift += 8) {
            // Shifts 0, 8 and 16 pick out the blue, green and red bytes, and alpha is not
            // compared. For Color.RED, a decoded red of 250 is off by 5 and passes.
            assertTrue(Math.abs((pixel >> shift & 0xff) - (color >> shift & 0xff)) <= 8);
        }
    }

    /**
     * The target package of each offered intent, in chooser order; null where an intent names
     * none.
     */
    private static String[] packages(Intent[] offered) {
        String[] names = new String[offered.length];
        for (int i = 0; i < offered.length; i++) {
            names[i] = offered[i].getPackage();
        }
        return names;
    }

    @Test
    public void sharesText() {
        delegate.shareText(true, params("text", "come and play"), cb);
        Intent send = chooser()[0];
        assertEquals("text/plain", send.getType());
        assertEquals("come and play", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesLink() {
        // shareLink puts the link, not the "text" parameter, into EXTRA_TEXT.
        delegate.shareLink(true, params("text", "come", "link", "https://clover.example/invite"), cb);
        Intent send = chooser()[0];
        assertEquals("text/plain", send.getType());
        assertEquals("https://clover.example/invite", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesImageFileThroughProvider() throws Exception {
        delegate.shareImage(true, params("image", imagePath), cb);
        Intent[] offered = chooser();
        // No package names were set on this delegate, and a plain image share offers exactly one
        // intent.
        assertEquals(1, offered.length);
        assertSharesImage(offered[0], Color.RED);
    }

    @Test
    public void sharesImageLinkFromNetwork() throws Exception {
        try (LocalServer server = new LocalServer()) {
            server.answer("/img/blue.png", 200, png(Color.BLUE));
            delegate.shareImageLink(true, params("image", "http://cdn.example/img/blue.png"), cb);
            // Asserting the request inside the try block shows the download happened within the
            // share call, before the server closes. The chooser is read only afterwards.
            assertEquals("/img/blue.png", server.requests.get(0).path());
        }
        assertSharesImage(chooser()[0], Color.BLUE);
    }

    /** An image on an https host is read from the network as an http one is. */
    @Test
    public void sharesImageFromSecureAddress() throws Exception {
        SSLContext tls = localhostTls();
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Replaces the JVM-wide default HTTPS socket factory with one that trusts the local
        // certificate. The finally block puts the old one back so later tests keep normal trust.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try (LocalServer server = new LocalServer(tls)) {
            server.answer("/img/green.png", 200, png(Color.GREEN));
            // The host is localhost on the server's own port, which matches the certificate's CN
            // and SAN.
            delegate.shareImage(true, params("image", "https://localhost:" + server.port() + "/img/green.png"), cb);
            assertEquals("/img/green.png", server.requests.get(0).path());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        }
        assertSharesImage(chooser()[0], Color.GREEN);
    }

    /** A TLS context with a key and certificate for localhost made by the JDK's keytool, trusting only that certificate. */
    private SSLContext localhostTls() throws Exception {
        File store = new File(host.getCacheDir(), "tls.p12");
        char[] pass = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "EC", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "1",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(pass)).start();
        // keytool from the running JDK writes a new EC key pair with a self-signed certificate,
        // valid for one day, into a PKCS12 file. A nonzero exit fails the test.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, pass);
        }
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, pass);
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The key store also serves as the trust store, so the self-signed certificate is its own
        // root.
        tm.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        // A null SecureRandom lets the provider use its default source of randomness.
        tls.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        return tls;
    }

    @Test
    public void sharesTextToEachPackage() {
        // The package list is set on the delegate before the share call, and the offered intents
        // follow the array's order.
        delegate.setPackageNames(new String[]{"com.chat.one", "com.chat.two"});
        delegate.shareTextWithPackageNames(true, params("text", "come and play"), cb);
        Intent[] offered = chooser();
        assertArrayEquals(new String[]{"com.chat.one", "com.chat.two"}, packages(offered));
        for (Intent send : offered) {
            assertEquals("text/plain", send.getType());
            assertEquals("come and play", send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void sharesImageToEachPackage() throws Exception {
        delegate.setPackageNames(new String[]{"com.chat.one", "com.chat.two"});
        delegate.shareImageWithPackageNames(true, params("image", imagePath), cb);
        Intent[] offered = chooser();
        assertArrayEquals(new String[]{"com.chat.one", "com.chat.two"}, packages(offered));
        for (Intent send : offered) {
            assertSharesImage(send, Color.RED);
        }
    }

    @Test
    public void sharesImageLinkToEachPackage() throws Exception {
        delegate.setPackageNames(new String[]{"com.chat.one"});
        // Given a local file path, the image-link variant shares it as the image variant does.
        delegate.shareImageLinkWithPackageNames(true, params("image", imagePath), cb);
        Intent[] offered = chooser();
        assertArrayEquals(new String[]{"com.chat.one"}, packages(offered));
        assertSharesImage(offered[0], Color.RED);
    }

    /** The link variant sends the thumb as the image, with the link as text and the title as subject. */
    @Test
    public void sharesLinkWithThumbToEachPackage() throws Exception {
        delegate.setPackageNames(new String[]{"com.chat.one", "com.chat.two"});
        delegate.shareLinkWithPackageNames(true,
                params("thumb", imagePath, "text", "come", "link", "https://clover.example/invite"), cb);
        Intent[] offered = chooser();
        assertArrayEquals(new String[]{"com.chat.one", "com.chat.two"}, packages(offered));
        for (Intent send : offered) {
            assertSharesImage(send, Color.RED);
            assertEquals("https://clover.example/invite", send.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals("Share it", send.getStringExtra(Intent.EXTRA_SUBJECT));
            // The "text" parameter goes under the extra key Kdescription, since EXTRA_TEXT holds
            // the link.
            assertEquals("come", send.getStringExtra("Kdescription"));
        }
    }

    @Test
    public void withoutPackageNamesNothingIsShared() {
        // Both null and an empty array count as no packages, and each round calls all four package
        // variants.
        String[][] none = {null, {}};
        for (int i = 0; i < none.length; i++) {
            delegate.setPackageNames(none[i]);
            Map<String, String> p = params("text", "t", "link", "https://clover.example", "image", imagePath, "thumb", imagePath);
            delegate.shareTextWithPackageNames(true, p, cb);
            delegate.shareLinkWithPackageNames(true, p, cb);
            delegate.shareImageWithPackageNames(true, p, cb);
            delegate.shareImageLinkWithPackageNames(true, p, cb);
            // Neither round may start a chooser or call the callback.
            assertNull(shadowOf(host).getNextStartedActivity());
            assertEquals("[]", cb.calls.toString());
            // Only the image variant tells the player.
            assertEquals(i + 1, ShadowToast.shownToastCount());
            // The toast count is cumulative across rounds: 1 after round 0 and 2 after round 1, so
            // each round adds exactly one.
            assertEquals("Can't find app to share", ShadowToast.getTextOfLatestToast());
        }
        // No image was written to the share folder in either round.
        assertFalse(new File(host.getExternalFilesDir(null), "share/clover_share_img.jpeg").exists());
    }

    @Test
    public void unreadableImageIsErrorZero() {
        delegate.setPackageNames(new String[]{"com.chat.one"});
        String missing = new File(host.getCacheDir(), "missing.png").getAbsolutePath();
        // Both keys name a file that does not exist, which covers the variants that read "image"
        // and the link variant that reads "thumb".
        Map<String, String> p = params("image", missing, "thumb", missing);
        delegate.shareImage(true, p, cb);
        delegate.shareImageLink(true, p, cb);
        delegate.shareImageWithPackageNames(true, p, cb);
        delegate.shareImageLinkWithPackageNames(true, p, cb);
        delegate.shareLinkWithPackageNames(true, p, cb);
        assertNull(shadowOf(host).getNextStartedActivity());
        String error = "onError 0 uriString is null";
        // Because a package is set, the package variants do not stop at the no-package toast. All
        // five calls reach the image, report the same error and start no chooser.
        assertEquals(Arrays.asList(error, error, error, error, error), cb.calls);
    }
}
