/*
 * Checks AppUtil's installed-package lookup against Robolectric's package manager, and its channel
 * checks against the app's string resources. The test installs one extra package. It then expects
 * true for that package and for the app itself, and false for an unknown name and for a blank one.
 */
package com.misarel.AndroidClover;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.misarel.testutil.DialogHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilTest {

    @Test
    public void installedPackagesAndTheApkChannel() {
        Robolectric.buildActivity(DialogHostActivity.class).setup();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.installed";
        // Installing through the shadow package manager makes the package visible to AppUtil's
        // lookup.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(other);

        assertTrue(AppUtil.isAppInstalled("com.example.installed"));
        assertTrue(AppUtil.isAppInstalled(RuntimeEnvironment.getApplication().getPackageName()));
        assertFalse(AppUtil.isAppInstalled("com.example.unknown"));
        // A single space is no package name, so the lookup must answer false instead of failing.
        assertFalse(AppUtil.isAppInstalled(" "));

        // res/values/strings.xml: apk_channel = heglobal
        assertTrue(AppUtil.isHeglobal());
        // With apk_channel set to heglobal, the two channel checks give opposite answers.
        assertFalse(AppUtil.isHecard());
    }
}
