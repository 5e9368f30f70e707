/*
 * A single Runnable reposts itself on the main-thread Handler every INTERVAL_MS. The running flag
 * only guards start against posting twice; stop removes whichever repost is pending.
 */
package com.calmenix.zahirhabibullahapp;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed interval until stopped; the screens use it to blink
 * the elapsed time while playback is paused. The first tick comes one interval after start().
 */
public class BlinkTimer {

	/** The time between two ticks, in milliseconds. */
	static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable repeat = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	/** @param tick runs on each tick, on the main thread */
	public BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	/** Starts the ticks; a timer already running goes on as it is. */
	public void start() {
		// Without this guard, a second start would queue a second chain of posts, and ticks would
		// come twice per interval.
		if (!running) {
			running = true;
			handler.postDelayed(repeat, INTERVAL_MS);
		}
	}

	/** Cancels the pending ticks. */
	public void stop() {
		running = false;
		handler.removeCallbacks(repeat);
	}
}
