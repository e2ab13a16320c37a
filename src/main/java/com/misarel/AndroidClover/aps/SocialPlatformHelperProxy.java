/*
 * Acts as one SocialPlatformHelper that fans every application and activity lifecycle event out to
 * the helpers registered with APSManager. Each method fetches the current helper list at call time
 * and forwards the same arguments to each helper in list order. Helpers added later therefore
 * start receiving events from the next call on. The proxy keeps no state besides its singleton
 * instance.
 */
package com.misarel.AndroidClover.aps;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.misarel.android.SocialPlatformHelper;
import com.misarel.hellolua.aps.APSManager;

import java.util.List;

public class SocialPlatformHelperProxy implements SocialPlatformHelper {

    /**
     * Created by getInstance on first use and returned by every later call.
     */
    private static SocialPlatformHelperProxy instance = null;

    public static SocialPlatformHelperProxy getInstance() {
        if (instance == null) {
            instance = new SocialPlatformHelperProxy();
        }
        return instance;
    }

    /**
     * With an empty helper list this method, like every other forwarding method here, does
     * nothing. An exception thrown by one helper ends the loop, so helpers after it in the list do
     * not get that event.
     */
    @Override
    public void onAppAttachBaseContext(Application application, Context context) {
        List<SocialPlatformHelper> helpers = APSManager.getInstance().getPlatformHelpers();
        for (SocialPlatformHelper helper : helpers) {
            helper.onAppAttachBaseContext(application, context);
        }
    }

    @Override
    public void onApplicationCreate(Application application) {
        List<SocialPlatformHelper> helpers = APSManager.getInstance().getPlatformHelpers();
        for (SocialPlatformHelper helper : helpers) {
            helper.onApplicationCreate(application);
        }
    }


    @Override
    public void onActivityCreate(Bundle savedInstanceState) {
        List<SocialPlatformHelper> helpers = APSManager.getInstance().getPlatformHelpers();
        for (SocialPlatformHelper helper : helpers) {
            helper.onActivityCreate(savedInstanceState);
        }
    }

    /**
     * requestCode, resultCode and data go unchanged to every helper with no filtering, so each
     * helper sees results started by any of the others.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<SocialPlatformHelper> helpers = APSManager.getInstance().getPlatformHelpers();
        for (SocialPlatformHelper helper : helpers) {
            helper.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onActivityStart() {
        List<SocialPlatformHelper> helpers = APSManager.getInstance().getPlatformHelpers();
        for (SocialPlatformHelper helper : helpers) {
            helper.onActivityStart();
        }
    }

    @Override
    public void onActivityRestart() {
        List<SocialPlatformHelper> helpers = APSManager.getInstance().getPlatformHelpers();
        for (SocialPlatformHelper helper : helpers) {
            helper.onActivityRestart();
        }
    }

    @Override
    public void onActivityResume() {
        List<SocialPlatformHelper> helpers = APSManager.getInstance().getPlatformHelpers();
        for (SocialPlatformHelper helper : helpers) {
            helper.onActivityResume();
        }
    }

    @Override
    public void onActivityNewIntent(Intent intent) {
        List<SocialPlatformHelper> helpers = APSManager.getInstance().getPlatformHelpers();
        for (SocialPlatformHelper helper : helpers) {
            helper.onActivityNewIntent(intent);
        }
    }

    @Override
    public void onActivityPause() {
        List<SocialPlatformHelper> helpers = APSManager.getInstance().getPlatformHelpers();
        for (SocialPlatformHelper helper : helpers) {
            helper.onActivityPause();
        }
    }

    @Override
    public void onActivityStop() {
        List<SocialPlatformHelper> helpers = APSManager.getInstance().getPlatformHelpers();
        for (SocialPlatformHelper helper : helpers) {
            helper.onActivityStop();
        }
    }

    /**
     * Destroy is forwarded like the other events. The helper list is not cleared here, so the same
     * helpers also receive events for a later activity.
     */
    @Override
    public void onActivityDestroy() {
        List<SocialPlatformHelper> helpers = APSManager.getInstance().getPlatformHelpers();
        for (SocialPlatformHelper helper : helpers) {
            helper.onActivityDestroy();
        }
    }
}
