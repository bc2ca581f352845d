/*
 * Counts up from 1001, one code per call; synchronized, so two threads never get the same code.
 */
package com.dev.app.meryam.fariss;

/**
 * Hands out request codes that no earlier PendingIntent of this process used.
 */
final class RequestCodes {
	private static int last = 1000;

	private RequestCodes() {
	}

	static synchronized int next() {
		return ++last;
	}
}
