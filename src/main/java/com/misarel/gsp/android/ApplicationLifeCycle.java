/*
 * Registers a single ActivityLifecycleCallbacks on the environment's application in the
 * constructor and turns each callback into an ActivityState for the activity listeners. A count of
 * started activities and a foreground flag derive the application events from the same callbacks.
 * Only activity events after construction are seen, so creating the instance late misses earlier
 * ones.
 */
package com.misarel.gsp.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the activities of the application: tells its listeners of each activity's state, of the
 * app coming to the foreground (onResume, the first time too) and of the app going to the
 * background (no activity started any more).
 */
public class ApplicationLifeCycle {

    public interface ApplicationEventListener {
        void onResume();

        void onBackground();
    }

    public interface ActivityEventListener {
        void onStateChanged(Activity activity, ActivityState state, Bundle bundle);
    }

    public enum ActivityState {
        Create, Start, Resume, Pause, Stop, SaveInstanceState, Destroy
    }

    /**
     * Copy-on-write lists let a listener register another during dispatch; that dispatch goes on
     * over the old snapshot.
     */
    private final List<ApplicationEventListener> applicationEventListeners = new CopyOnWriteArrayList<ApplicationEventListener>();
    private final List<ActivityEventListener> activityEventListeners = new CopyOnWriteArrayList<ActivityEventListener>();
    /**
     * Started minus stopped activities; the background event fires when this drops to zero or
     * below.
     */
    private int startedActivities;
    /**
     * Set on the first resume and cleared on going to the background, so each transition notifies
     * once.
     */
    private boolean foreground;

    public ApplicationLifeCycle(BasicEnvironment env) {
        env.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                stateChanged(activity, ActivityState.Create, bundle);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
                stateChanged(activity, ActivityState.Start, null);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                stateChanged(activity, ActivityState.Resume, null);
                // Resume rather than start marks the foreground. Two resumes in a row, as when
                // switching between the app's activities, notify only once.
                if (!foreground) {
                    foreground = true;
                    for (ApplicationEventListener l : applicationEventListeners) {
                        l.onResume();
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                stateChanged(activity, ActivityState.Pause, null);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                stateChanged(activity, ActivityState.Stop, null);
                // For example, starting A and B gives 2; stopping A gives 1 and no event; stopping
                // B gives 0 and fires onBackground. Resetting to 0 keeps a stop without a seen
                // start from pushing the count negative.
                if (--startedActivities <= 0 && foreground) {
                    startedActivities = 0;
                    foreground = false;
                    for (ApplicationEventListener l : applicationEventListeners) {
                        l.onBackground();
                    }
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                stateChanged(activity, ActivityState.SaveInstanceState, bundle);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                stateChanged(activity, ActivityState.Destroy, null);
            }
        });
    }

    public static ApplicationLifeCycle getInstance() {
        return BasicEnvironment.getInstance().getApplicationLifeCycle();
    }

    public void addApplicationEventListener(ApplicationEventListener listener) {
        applicationEventListeners.add(listener);
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        activityEventListeners.add(listener);
    }

    private void stateChanged(Activity activity, ActivityState state, Bundle bundle) {
        for (ActivityEventListener l : activityEventListeners) {
            l.onStateChanged(activity, state, bundle);
        }
    }

    /** Whether the activity is the one the launcher starts. */
    public static boolean isLaunchActivity(Activity activity) {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        // False when the package has no launch intent. Otherwise it compares exact class names, so
        // a subclass of the launch activity does not count.
        return launch != null && launch.getComponent() != null
                && launch.getComponent().getClassName().equals(activity.getClass().getName());
    }
}
