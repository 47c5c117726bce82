package com.privinor.popularsong2017;

import android.os.Handler;

/**
 * Runs a task every interval while running is set; the owner posts blinkTask once to start it and
 * removes it to stop.
 */
final class BlinkScheduler {

    final Handler handler = new Handler();
    final long interval;
    volatile boolean running;
    final Runnable blinkTask;

    BlinkScheduler(final Runnable task) {
        this.interval = 500L;
        this.blinkTask = new Runnable() {
            @Override
            public void run() {
                task.run();

                if (BlinkScheduler.this.running) {
                    BlinkScheduler.this.handler.postDelayed(this, BlinkScheduler.this.interval);
                }
            }
        };
    }
}
