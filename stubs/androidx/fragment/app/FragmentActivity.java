/*
 * Stand-in for androidx.fragment.app.FragmentActivity (AndroidX Fragment), an AAR that the Maven
 * class path leaves out. This project uses no fragments, only the plain Activity API, so it is a
 * plain Activity.
 */
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
