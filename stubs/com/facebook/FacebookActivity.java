// Stand-in for the Facebook SDK's sign-in screen. The Facebook sign-in service is not on this
// device, so the screen signs no one in: it answers "cancelled" and closes.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
