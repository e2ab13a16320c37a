/*
 * Exercises CheckPermissionsActivity.doCheckPermissions from a host activity. The map's permission
 * values become the "permission" array extra of the activity it starts, and that activity reports
 * through the callback and then finishes. When every permission is held it reports onSuccess
 * without asking. Otherwise it asks, and the result decides: onSuccess, onError 1 when the
 * rationale can still be shown, or onError 2 when it cannot. An empty map succeeds without
 * starting anything.
 */
package com.misarel.AndroidClover.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.misarel.testutil.CallRecorder;
import com.misarel.testutil.DialogHostActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.LinkedHashMap;
import java.util.Map;

/** The runtime-permission prompt that the game starts with doCheckPermissions. */
@RunWith(RobolectricTestRunner.class)
public class CheckPermissionsActivityTest {
    /**
     * The order matters, because the started intent's extra is compared to this array element by
     * element.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.SEND_SMS, Manifest.permission.READ_SMS};
    private DialogHostActivity host;
    private CallRecorder cb;

    @Before
    public void setUp() {
        // The host activity is what doCheckPermissions starts the prompt from, so its shadow
        // records the intent.
        host = Robolectric.buildActivity(DialogHostActivity.class).setup().get();
        cb = new CallRecorder();
    }

    /** Asks through the game's entry and starts the activity that it launched. */
    private CheckPermissionsActivity check() {
        // LinkedHashMap keeps sms before inbox, so the extra matches PERMISSIONS in order, and
        // only the values are passed on.
        Map<String, String> perms = new LinkedHashMap<>();
        perms.put("sms", PERMISSIONS[0]);
        perms.put("inbox", PERMISSIONS[1]);
        CheckPermissionsActivity.doCheckPermissions(perms, cb);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertArrayEquals(PERMISSIONS, started.getStringArrayExtra("permission"));
        // The prompt is built from the recorded intent, because Robolectric does not start it by
        // itself.
        return Robolectric.buildActivity(CheckPermissionsActivity.class, started).setup().get();
    }

    @Test
    public void allGrantedSucceedsWithoutAsking() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        CheckPermissionsActivity activity = check();
        assertEquals("[onSuccess]", cb.calls.toString());
        assertTrue(activity.isFinishing());
        // When every permission is already held, no request is made.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void theRequestResultDecidesSuccessOrErrorOneOrTwo() {
        // With only SEND_SMS granted, the request still lists both permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS[0]);
        CheckPermissionsActivity activity = check();
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Nothing is reported until the request result arrives.
        assertEquals(0, cb.calls.size());
        activity.onRequestPermissionsResult(0, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals("[onSuccess]", cb.calls.toString());
        assertTrue(activity.isFinishing());

        // A denial whose rationale can still be shown: the game may ask again.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).setShouldShowRequestPermissionRationale(PERMISSIONS[1], true);
        cb.calls.clear();
        activity = check();
        activity.onRequestPermissionsResult(0, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // One denial whose rationale can still be shown gives error 1, and the activity still
        // finishes.
        assertEquals("[onError 1 PERMISSION_DENIED]", cb.calls.toString());
        assertTrue(activity.isFinishing());

        // "Don't ask again": no rationale any more.
        shadowOf(pm).setShouldShowRequestPermissionRationale(PERMISSIONS[1], false);
        cb.calls.clear();
        activity = check();
        activity.onRequestPermissionsResult(0, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // The same denial without a rationale gives error 2.
        assertEquals("[onError 2 PERMISSION_DENIED_DONT_ASK]", cb.calls.toString());
    }

    @Test
    public void emptyListSucceedsAtOnce() {
        // An empty map reports success at once and starts no activity.
        CheckPermissionsActivity.doCheckPermissions(new LinkedHashMap<String, String>(), cb);
        assertEquals("[onSuccess]", cb.calls.toString());
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
