package org.vellario.ext.org.magicwerk.brownies.core;

/**
 * Measures the time elapsed since it was started.
 */
public class Timer {

	long start;

	/**
	 * Creates a timer and starts it.
	 */
	public Timer() {
		restart();
	}

	/**
	 * Starts the timer again.
	 */
	public void restart() {
		// nanoTime is only meant for measuring elapsed time, not as clock time.
		start = System.nanoTime();
	}

	/**
	 * Returns the elapsed time in milliseconds.
	 */
	public long elapsed() {
		// Integer division truncates, so 1.9 ms gives 1.
		return (System.nanoTime() - start) / 1_000_000;
	}

	/**
	 * Returns the elapsed time as text, e.g. "12 ms".
	 */
	public String elapsedString() {
		return elapsed() + " ms";
	}
}
