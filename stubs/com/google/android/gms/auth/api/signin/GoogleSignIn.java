// Stand-in for Google sign-in. The sign-in screen (SignInActivity) signs no one in, so the account
// read from its answer is always missing: no answer counts as cancelled, any other as failed.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public class GoogleSignIn {
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return Task.forException(data == null
                ? new ApiException(GoogleSignInStatusCodes.SIGN_IN_CANCELLED, "sign-in cancelled")
                : new ApiException(GoogleSignInStatusCodes.SIGN_IN_FAILED, "not signed in: Google Play services are not available"));
    }
}
