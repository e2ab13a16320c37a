// Stand-in for Google sign-in: the client that gives the sign-in screen's intent and signs out.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final Activity activity;

    GoogleSignInClient(Activity activity) {
        this.activity = activity;
    }

    public Intent getSignInIntent() {
        return new Intent(activity, SignInActivity.class);
    }

    /** No one is signed in here, so there is nothing to forget. */
    public Task<Void> signOut() {
        return Task.forResult(null);
    }
}
