package com.misarel.android;

import android.os.Bundle;
import android.widget.FrameLayout;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Base of the game activity: registers itself in MainActivityHolder and lets the subclass lay a
 * launch screen over the game view.
 */
public abstract class BaseActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MainActivityHolder.setActivity(this);
        super.onCreate(savedInstanceState);
        buildLaunchLayout(mFrameLayout);
    }

    /**
     * Called once the game's frame layout holds the GL view, so what is added here lies on top.
     */
    protected void buildLaunchLayout(FrameLayout frameLayout) {
    }

    public FrameLayout getFrameLayout() {
        return mFrameLayout;
    }
}
