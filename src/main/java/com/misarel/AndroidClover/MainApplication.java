package com.misarel.AndroidClover;

import android.app.Application;
import android.content.Context;

/**
 * The application of the manifest: hands the process start to MainAppWrapper.
 */
public class MainApplication extends Application {
    private MainAppWrapper wrapper;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        wrapper = new MainAppWrapper(this);
        wrapper.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        wrapper.onCreate();
    }
}
