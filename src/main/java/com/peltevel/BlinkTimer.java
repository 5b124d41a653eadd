package com.peltevel;

import android.os.Handler;

/**
 * Runs a task every delayMillis while running.
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    // The posted runnable: runs the task and posts itself again while running
    final Runnable runnable;
    boolean running;
    long delayMillis = 500L;

    BlinkTimer(final Runnable task) {
        this.runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
