/*
 * Implements SocialPlatformHelper with empty bodies: every application and activity lifecycle
 * callback is accepted and ignored. This lets callers invoke the hooks unconditionally when no
 * social platform integration is present.
 */
package com.misarel.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * provide an empty implementation of SocialPlatformHelper
 */
public class MiniSocialPlatformHelper implements SocialPlatformHelper {

    @Override
    public void onAppAttachBaseContext(Application application, Context base) {

    }

    @Override
    public void onApplicationCreate(Application application) {

    }

    @Override
    public void onActivityCreate(Bundle savedInstanceState) {

    }

    @Override
    public void onActivityRestart() {

    }

    @Override
    public void onActivityStart() {

    }

    @Override
    public void onActivityResume() {

    }

    @Override
    public void onActivityPause() {

    }

    @Override
    public void onActivityStop() {

    }

    @Override
    public void onActivityDestroy() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onActivityNewIntent(Intent newintent) {

    }
}
