package com.quavebex.bagai;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every intervalMillis while running. Callers start it by posting
 * runnable on handler and setting running; stop() ends it.
 */
public class RepeatingTimer {
	public final Handler handler = new Handler(Looper.getMainLooper());
	public long intervalMillis = 1000;
	public boolean running;
	/**
	 * Runs the task, then posts itself again while the timer is running.
	 */
	public final Runnable runnable;

	public RepeatingTimer(final Runnable task) {
		runnable = new Runnable() {
			@Override public void run() {
				if (!running) return;
				task.run();
				handler.postDelayed(this, intervalMillis);
			}
		};
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(runnable);
	}
}
