/*
 * Repeats a callback on the main thread: start() posts a ticker that runs the callback and then
 * posts itself again, with the first run one INTERVAL after start(), and stop() removes it.
 */
package com.dev.app.meryam.fariss;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every half second on the main thread from start() until stop().
 */
final class BlinkHandler extends Handler {
	private static final long INTERVAL = 500;

	private final Runnable blink;
	private final Runnable ticker = new Runnable() {
		@Override
		public void run() {
			blink.run();
			postDelayed(this, INTERVAL);
		}
	};

	BlinkHandler(Runnable blink) {
		super(Looper.getMainLooper());
		this.blink = blink;
	}

	void start() {
		// Removing first keeps a second start() from running two tickers at once.
		removeCallbacks(ticker);
		postDelayed(ticker, INTERVAL);
	}

	void stop() {
		removeCallbacks(ticker);
	}
}
