package com.valnetia.lagunatalpopuler;

import android.os.Handler;

/** Runs a blink step every half second on the main thread between start() and stop(). */
final class BlinkController {

	private static final long INTERVAL_MILLISECS = 500;

	private final Handler handler = new Handler();
	private final Runnable tick;

	BlinkController(final Runnable step) {
		tick = new Runnable() {
			@Override
			public void run() {
				step.run();
				handler.postDelayed(this, INTERVAL_MILLISECS);
			}
		};
	}

	void start() {
		stop();
		handler.post(tick);
	}

	void stop() {
		handler.removeCallbacks(tick);
	}
}
