/*
 * Runs the app once as a device would and dumps the result to standard output. It builds the
 * launch intent from system properties, starts MainActivity through GameScreen.launch, and lets
 * the main looper run one second of queued work. It then prints the visible view tree of the
 * window and of each showing dialog, the deep link and push extras the activity took, and every
 * captured log line.
 */
package com.misarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.misarel.AndroidClover.MainActivity;
import com.misarel.testutil.GameScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Starts the program as Android does, on Robolectric: the Application, then MainActivity through
 * create, start and resume, and prints what the screen shows and the app's log lines.
 *
 *   mvn -q test -Dtest=Launcher [-Dlaunch.uri=happycloveren://...] [-Dlaunch.extra.NAME=VALUE ...]
 *
 * Extras: notiFlag (boolean), typeId and labelType (int), any other as a String (timeStamp, msg,
 * id, nid, src, extras). No server is played: the data-collection uploads fail and stay queued,
 * as they would offline.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The package's launcher intent is the default; a launch.uri replaces it with a VIEW
        // intent on that URI that names no component.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String uri = System.getProperty("launch.uri");
        if (uri != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        // Each launch.extra.NAME property becomes the extra NAME; only the three named keys get
        // non-String types.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("launch.extra.")) {
                String key = name.substring("launch.extra.".length());
                String value = System.getProperty(name);
                if (key.equals("notiFlag")) {
                    // parseBoolean gives true only for "true" in any letter case, so any other
                    // value sends false.
                    intent.putExtra(key, Boolean.parseBoolean(value));
                } else if (key.equals("typeId") || key.equals("labelType")) {
                    // A non-numeric value throws NumberFormatException, and the launch stops here.
                    intent.putExtra(key, Integer.parseInt(value));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
        System.out.println("== launch " + intent);
        MainActivity activity = GameScreen.launch(intent).get();
        // Tasks posted with delays of up to one second run now; later ones do not run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println("== screen");
        print(activity.getWindow().getDecorView(), "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView(), "  ");
            }
        }
        System.out.println("== deep link (getUrlString): " + activity.getUrlString());
        System.out.println("== push extras (getNotifcationExtraInfo): " + activity.getNotifcationExtraInfo());
        System.out.println("== log");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Maps Android's log priorities 2 to 7 onto one letter, clamped at both ends. For
            // example, ERROR is 6, giving index 4 and 'E'; anything below 2 prints as V and
            // anything above 7 as A.
            System.out.println("  " + "VDIWEA".charAt(Math.max(0, Math.min(5, item.type - 2))) + "/" + item.tag + ": " + item.msg);
        }
    }

    private static void print(View view, String indent) {
        // An invisible view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            line.append(" #").append(view.getId());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            int res = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            // A drawable made from a resource prints that resource's entry name; a drawable from
            // any other source prints only "yes".
            line.append(" image=").append(res > 0 ? view.getResources().getResourceEntryName(res) : "yes");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
