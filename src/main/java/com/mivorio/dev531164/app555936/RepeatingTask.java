/*
 * Runs a Runnable repeatedly, every intervalMillis (500 ms by default), on the Handler of the
 * thread that built it. start posts the first tick one interval later. Each tick runs the task and
 * then reposts itself, and stop removes the pending tick.
 */
package com.mivorio.dev531164.app555936;

import android.os.Handler;

public final class RepeatingTask {
    Handler handler;
    Runnable task;
    Runnable tick;
    int intervalMillis;
    private boolean scheduled;

    public RepeatingTask(Runnable task) {
        intervalMillis = 500;
        this.task = task;
        this.tick = new Runnable() {
            public final void run() {
                // A null task ends the chain, because the tick then neither runs nor reposts.
                if (RepeatingTask.this.task != null) {
                    RepeatingTask.this.task.run();
                    RepeatingTask.this.handler.postDelayed(RepeatingTask.this.tick, (long) RepeatingTask.this.intervalMillis);
                }
            }
        };
        this.handler = new Handler();
    }

    public final void start() {
        // The scheduled flag stops a second start from posting a second chain of ticks.
        if (!this.scheduled) {
            this.handler.postDelayed(this.tick, (long) this.intervalMillis);
            this.scheduled = true;
        }
    }

    public final void stop() {
        this.handler.removeCallbacks(this.tick);
        this.scheduled = false;
    }
}
