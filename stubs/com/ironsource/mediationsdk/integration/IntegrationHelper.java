/*
 * Stand-in for the IronSource SDK's integration check. No mediation adapters are bundled with the
 * stand-in, so the check only reports that to the log.
 */
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper {

    public static void validateIntegration(Activity activity) {
        Log.i("IntegrationHelper", "Verifying integration of " + activity.getPackageName()
                + ": no mediation adapters present");
    }
}
