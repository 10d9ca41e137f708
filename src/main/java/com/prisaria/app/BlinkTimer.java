/*
 * Repeats a task on the main looper every 500 ms, the first run coming one interval after start().
 * start() posts tick once; each tick runs the task and reposts itself while running stays true.
 * stop() clears the flag and removes the pending post.
 */
package com.prisaria.app;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread between start() and stop().
 */
class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // This check stops a tick that was already taken off the queue when stop() ran, so it
            // neither runs the task nor reposts itself.
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
