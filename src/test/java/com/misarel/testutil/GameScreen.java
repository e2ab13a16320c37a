package com.misarel.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.misarel.AndroidClover.MainActivity;
import com.misarel.android.qrcode.QRCodeManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/**
 * Plays Android starting the game screen: the package gets a signing certificate (an unofficial
 * one, none of the three that testSignature accepts, so the warning shows), then MainActivity
 * goes through create, start and resume with the given intent.
 */
public class GameScreen {

    public static void sign(Application app) {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature("unofficial build certificate".getBytes())};
    }

    public static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        sign(app);
        // A new process: the QR manager is made afresh for this activity.
        Field manager = QRCodeManager.class.getDeclaredField("manager");
        manager.setAccessible(true);
        manager.set(null, null);
        if (intent == null) {
            intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
