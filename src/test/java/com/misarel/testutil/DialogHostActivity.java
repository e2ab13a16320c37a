package com.misarel.testutil;

import com.misarel.android.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Test host standing where the game's MainActivity will be: a BaseActivity that keeps the GL-thread
 * tasks until the test runs them, so a test sees which work reached the GL thread.
 */
public class DialogHostActivity extends BaseActivity {
    public final List<Runnable> glTasks = new ArrayList<>();

    @Override
    public void runOnGLThread(Runnable runnable) {
        glTasks.add(runnable);
    }

    /** Runs the GL tasks queued so far; returns how many ran. */
    public int runGlTasks() {
        List<Runnable> tasks = new ArrayList<>(glTasks);
        glTasks.clear();
        for (Runnable task : tasks) {
            task.run();
        }
        return tasks.size();
    }
}
