/*
 * Drives the Google login delegate end to end under Robolectric. The platform is initialised on a
 * host activity and registered with the APS manager under id 10, and each call reports to a call
 * recorder: a login that the sign-in screen cancels, a login answered with an empty result, a
 * profile request and a logout. Sign-in results are fed back by hand through handleSignInResult.
 * Callbacks are only checked after runGlTasks, which pins down that results are queued for the GL
 * tasks rather than delivered at once.
 */
package com.misarel.android.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.misarel.android.platform.AuthorizeDelegate;
import com.misarel.hellolua.aps.APSManager;
import com.misarel.testutil.CallRecorder;
import com.misarel.testutil.DialogHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleLoginTest {

    @Test
    public void signInStartsWithRequest10086AndItsResultReachesTheCallback() throws Exception {
        // setup() takes the host through create, start and resume, so it can start activities for
        // a result once init binds the platform to it.
        DialogHostActivity game = Robolectric.buildActivity(DialogHostActivity.class).setup().get();
        LoginPlatformForGoogle.getInstance().init(game);
        assertTrue(APSManager.getInstance().registerAuthor(10));
        AuthorizeDelegate google = APSManager.getInstance().getAuthorizeDelegate(10);

        CallRecorder login = new CallRecorder();
        google.login(login);
        // The sign-in intent is captured rather than run. Its request code must be 10086, the one
        // the game activity routes back to the platform.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(10086, started.requestCode);
        // The sign-in screen answers; the game activity hands the answer of request 10086 on.
        Activity signIn = Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                .asSubclass(Activity.class), started.intent).setup().get();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn).getResultCode());
        LoginPlatformForGoogle.getInstance().handleSignInResult(shadowOf(signIn).getResultIntent());
        // Handling the result only queues the callback; nothing reaches the recorder before the GL
        // tasks run.
        assertTrue(login.calls.isEmpty());
        game.runGlTasks();
        assertEquals(List.of("onCancel"), login.calls);

        // An answer without an account is a failure with its status code; no one is signed in.
        CallRecorder again = new CallRecorder();
        google.login(again);
        LoginPlatformForGoogle.getInstance().handleSignInResult(new Intent());
        game.runGlTasks();
        assertEquals(1, again.calls.size());
        // Only the prefix, status 12500 and a space, is pinned; the rest of the message is not
        // checked.
        assertTrue(again.calls.get(0), again.calls.get(0).startsWith("onError 12500 "));
        assertFalse(google.isLogin());
        CallRecorder profile = new CallRecorder();
        google.getUserProfile(profile);
        assertEquals(List.of("onError 0 google not login yet!"), profile.calls);

        CallRecorder logout = new CallRecorder();
        google.logout(logout);
        // The main looper is idled before runGlTasks, so that work logout posts there can queue
        // its callback before the GL tasks are drained.
        shadowOf(Looper.getMainLooper()).idle();
        game.runGlTasks();
        assertEquals(List.of("onSuccess"), logout.calls);
    }
}
