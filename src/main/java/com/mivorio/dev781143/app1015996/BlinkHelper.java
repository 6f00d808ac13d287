/*
 * One self-reposting Runnable on the main looper forms the tick chain; stop breaks it by removing
 * the pending post, and the running flag keeps start from posting a second, parallel chain.
 */
package com.mivorio.dev781143.app1015996;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start and stop. Starting again while
 * running changes nothing.
 */
public class BlinkHelper {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposting after the tick makes each gap 500 ms from the end of the previous tick.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkHelper(Runnable tick) {
        this.tick = tick;
    }

    /** The first tick comes at once. */
    public void start() {
        if (!running) {
            running = true;
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
