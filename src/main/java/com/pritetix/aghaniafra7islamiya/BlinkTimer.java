/*
 * Wraps the task in a runnable that runs it and then posts itself again 500 ms later on the main
 * looper. start() posts the first run, and stop() removes whichever post is pending, which ends
 * the chain.
 */
package com.pritetix.aghaniafra7islamiya;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second from start() until stop().
 */
public class BlinkTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, 500L);
            }
        };
    }

    /**
     * A second start() while running changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
