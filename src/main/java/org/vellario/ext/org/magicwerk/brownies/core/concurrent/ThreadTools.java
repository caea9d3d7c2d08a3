package org.vellario.ext.org.magicwerk.brownies.core.concurrent;

import java.util.function.BooleanSupplier;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.InterruptException;

/**
 * Tools for threads.
 */
public class ThreadTools {

	/**
	 * Defines what a wait does if the waiting thread is interrupted.
	 */
	public static class InterruptPolicy {

		/**
		 * Mode of handling an interrupt.
		 */
		public enum InterruptMode {
			/** The interrupt is handed to the handler (if any) and the wait goes on. */
			IGNORE
		}

		Runnable handler;

		/**
		 * Creates a policy with the mode; IGNORE is the only one.
		 */
		public InterruptPolicy(InterruptMode mode) {
		}

		/**
		 * Sets the handler called on an interrupt.
		 */
		public InterruptPolicy withHandler(Runnable handler) {
			this.handler = handler;
			return this;
		}
	}

	/**
	 * Waits until the condition is true, testing it every interval ms. Fails with an IllegalArgumentException if the
	 * condition is not true within the timeout (in ms).
	 */
	public static void checkWaitUntil(BooleanSupplier cond, int timeout, int interval, InterruptPolicy policy) {
		// The deadline is fixed once, before the first test of the condition.
		long end = System.currentTimeMillis() + timeout;
		// A condition that is already true returns at once, even with timeout 0.
		while (!cond.getAsBoolean()) {
			// The deadline is checked only after a failed test, so a condition that becomes true
			// during the last sleep still passes.
			CheckTools.check(System.currentTimeMillis() < end, "Condition not true within {} ms", timeout);
			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				// The caught exception has cleared the interrupt flag. The handler runs and the
				// wait goes on.
				if (policy.handler != null) {
					policy.handler.run();
				}
			}
		}
	}

	/**
	 * Runs the runnable if the current thread has been interrupted.
	 */
	public static void runIfInterrupted(Runnable runnable) {
		// isInterrupted leaves the flag set, so a later call runs the runnable again.
		if (Thread.currentThread().isInterrupted()) {
			runnable.run();
		}
	}

	/**
	 * Throws an InterruptException if the current thread has been interrupted.
	 */
	public static void throwIfInterrupted() {
		// The flag stays set, so later checks throw again.
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptException();
		}
	}
}
