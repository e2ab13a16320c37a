/*
 * Registers an SMSObserver against a content provider that plays the SMS inbox, inserts messages
 * and checks which body reaches the callback. Each insert notifies a change, the observer queries
 * the inbox URI, and the newest body goes to onSuccess. After unRegister, inserts reach the
 * provider but the callback hears nothing.
 */
package com.misarel.AndroidClover;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.misarel.testutil.CallRecorder;
import com.misarel.testutil.DialogHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The SMS inbox observer hands the newest inbox body to its callback. */
@RunWith(RobolectricTestRunner.class)
public class SMSObserverTest {

    /** Plays the phone's SMS provider: inbox rows, sorted by date when asked, change notified on insert. */
    public static class InboxProvider extends ContentProvider {
        /**
         * Inbox rows as {body, date}, in insert order.
         */
        final List<Object[]> rows = new ArrayList<>();
        /**
         * The last URI queried, so the test can check that the observer reads the inbox URI
         * itself.
         */
        Uri lastQuery;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            lastQuery = uri;
            List<Object[]> sorted = new ArrayList<>(rows);
            // Only a sort order beginning with "date desc" sorts the rows. Any other order returns
            // them as inserted, and then the newest-body assertion would fail.
            if (sortOrder != null && sortOrder.startsWith("date desc")) {
                // Comparing b to a puts the larger date first.
                sorted.sort((a, b) -> Long.compare((Long) b[1], (Long) a[1]));
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{"body", "date"});
            for (Object[] row : sorted) {
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new Object[]{values.getAsString("body"), values.getAsLong("date")});
            // The change notification is what wakes the observer.
            getContext().getContentResolver().notifyChange(uri, null);
            return uri;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Inserts one message, then idles the main looper so the observer's change handling runs
     * before the next step.
     */
    private static void receive(DialogHostActivity host, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("body", body);
        values.put("date", date);
        host.getContentResolver().insert(Uri.parse(SMSObserver.SMS_URI_INBOX), values);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newestInboxBodyReachesTheCallbackUntilUnregistered() {
        // Registering the provider under the authority sms makes SMS_URI_INBOX resolve to it.
        InboxProvider provider = Robolectric.setupContentProvider(InboxProvider.class, "sms");
        DialogHostActivity host = Robolectric.buildActivity(DialogHostActivity.class).setup().get();
        CallRecorder cb = new CallRecorder();
        SMSObserver observer = new SMSObserver();
        observer.register(cb);

        receive(host, "code 1234", 2000L);
        // The older message arrives second, yet the query sorted by date still puts "code 1234"
        // (date 2000) ahead of it (date 1000), so both calls deliver that body.
        receive(host, "older message", 1000L);
        assertEquals("[onSuccess, onSuccess]", cb.calls.toString());
        assertEquals("code 1234", cb.data);
        assertEquals(Uri.parse(SMSObserver.SMS_URI_INBOX), provider.lastQuery);

        // After unregistering, the insert dated 3000 still reaches the provider, but no third call
        // arrives.
        observer.unRegister();
        receive(host, "code 5678", 3000L);
        assertEquals(2, cb.calls.size());
    }
}
