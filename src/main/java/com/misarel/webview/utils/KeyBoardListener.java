package com.misarel.webview.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * In a full-screen window the soft keyboard does not resize the content, so it would cover the
 * page's input fields. This listener watches the visible part of the window and sets the content's
 * height to it while the keyboard is up, and back to the full height when it is gone.
 */
public class KeyBoardListener {
    private static KeyBoardListener instance;

    private final Activity activity;
    private View content;
    private int lastVisibleHeight;

    private KeyBoardListener(Activity activity) {
        this.activity = activity;
    }

    /** One listener per activity: a new activity replaces the previous one's. */
    public static KeyBoardListener getInstance(Activity activity) {
        if (instance == null || instance.activity != activity) {
            instance = new KeyBoardListener(activity);
        }
        return instance;
    }

    /** Starts watching; later calls on the same listener change nothing. */
    public void init() {
        if (content != null) {
            return;
        }
        ViewGroup frame = (ViewGroup) activity.findViewById(android.R.id.content);
        content = frame.getChildAt(0);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resize();
            }
        });
    }

    private void resize() {
        Rect visible = new Rect();
        content.getWindowVisibleDisplayFrame(visible);
        int visibleHeight = visible.bottom - visible.top;
        if (visibleHeight == lastVisibleHeight) {
            return;
        }
        lastVisibleHeight = visibleHeight;
        int fullHeight = content.getRootView().getHeight();
        // A covered part over a quarter of the window is the keyboard; less is a system bar.
        boolean keyboardShown = fullHeight - visibleHeight > fullHeight / 4;
        ViewGroup.LayoutParams params = content.getLayoutParams();
        params.height = keyboardShown ? visibleHeight : ViewGroup.LayoutParams.MATCH_PARENT;
        content.requestLayout();
    }
}
