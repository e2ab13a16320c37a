/*
 * Controls one repeating TimerTask on a supplied Timer so that it can be started and stopped many
 * times. Each schdule call after a cancel asks the factory for a fresh task, because a cancelled
 * TimerTask cannot be scheduled again. addApplicationEventListener ties start and stop to the
 * app's resume and background events.
 */
package com.misarel.gsp.android;

import java.util.Timer;
import java.util.TimerTask;

public class AppTaskManager {
    public static interface TaskFactory{
        TimerTask createTask();
    }
    
    private Timer timer;
    private TimerTask task;
    private TaskFactory factory;
    private long start;
    private long period;
    private boolean executeOnCancel;
    
    public AppTaskManager(Timer timer, TaskFactory factory, long start, long period, boolean executeOnCancel) {
        this.timer = timer;
        this.factory = factory;
        this.start = start;
        this.period = period;
        this.executeOnCancel = executeOnCancel;
    }
    
    /**
     * Calls made while a task is already scheduled do nothing; start is the first delay and period
     * the repeat interval, both in milliseconds as Timer.schedule expects.
     */
    public void schdule() {
        if (task == null) {
            task = factory.createTask();
            timer.schedule(task, start, period);
        }
    }
    
    public void cancel() {
        if (task != null) {
            // When executeOnCancel is set, the task runs one extra time synchronously on the
            // calling thread before it is stopped.
            if (executeOnCancel) {
                task.run();
            }
            task.cancel();
            task = null;
            // purge drops the cancelled task from the timer's queue.
            timer.purge();
        }
    }
    
    /**
     * Each call registers another listener, so calling it twice makes every resume and background
     * event reach this manager twice.
     */
    public void addApplicationEventListener() {
        ApplicationLifeCycle.getInstance().addApplicationEventListener(new ApplicationLifeCycle.ApplicationEventListener() {
            @Override
            public void onResume() {
                schdule();
            }
            
            @Override
            public void onBackground() {
                cancel();
            }
        });
    }
}
