package com.valtavel.raad.elkurdi;

import android.os.Handler;

/**
 * Runs an action every intervalMillis on the main thread while running. The owner starts it by
 * posting tick and setting running; stop() ends it.
 */
public class BlinkTimer {
    public final Handler handler = new Handler();
    public final long intervalMillis = 500;
    public boolean running;
    public final Runnable tick;

    public BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    action.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
