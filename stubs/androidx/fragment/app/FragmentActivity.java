/*
 * Stand-in for androidx.fragment.app.FragmentActivity (AndroidX Fragment). androidx.fragment 1.8.5
 * brings about a dozen AndroidX AARs (activity, lifecycle, savedstate, loader, viewpager, Kotlin)
 * with their resource ids, while this project uses no fragments, only the plain Activity API; so
 * it is a plain Activity.
 */
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
