package com.misarel.android;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Application and activity lifecycle hooks of a social or ad platform SDK.
 * Implementations are created by class name, so they need a public no-arg constructor.
 */
public interface SocialPlatformHelper {
    void onAppAttachBaseContext(Application application, Context base);

    void onApplicationCreate(Application application);

    void onActivityCreate(Bundle savedInstanceState);

    void onActivityRestart();

    void onActivityStart();

    void onActivityResume();

    void onActivityPause();

    void onActivityStop();

    void onActivityDestroy();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onActivityNewIntent(Intent newintent);
}
