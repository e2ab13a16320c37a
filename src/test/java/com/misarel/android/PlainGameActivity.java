package com.misarel.android;

import android.os.Bundle;

import org.robolectric.Robolectric;

/** The game activity in its plainest form, so that MainActivityHolder.ACTIVITY is set as in the game. */
public class PlainGameActivity extends BaseActivity {

    public static PlainGameActivity start() {
        return Robolectric.buildActivity(PlainGameActivity.class).create().get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
