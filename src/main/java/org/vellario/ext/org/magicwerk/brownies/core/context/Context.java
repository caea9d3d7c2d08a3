package org.vellario.ext.org.magicwerk.brownies.core.context;

import java.util.concurrent.CancellationException;

import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * The context of a class: its logger, and the progress of long running operations.
 */
public class Context {

	/**
	 * getCallerClass needs RETAIN_CLASS_REFERENCE; without it, it throws
	 * UnsupportedOperationException.
	 */
	private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

	private final Class<?> clazz;

	Context(Class<?> clazz) {
		this.clazz = clazz;
	}

	/**
	 * Returns the context of the calling class.
	 */
	public static Context get() {
		// The caller is the class whose method called get, so each class gets a context and logger
		// of its own.
		return new Context(WALKER.getCallerClass());
	}

	/**
	 * Returns the logger named after the class of the context.
	 */
	public Logger getLogger() {
		return LoggerFactory.getLogger(clazz);
	}

	/**
	 * Returns a new progress monitor which logs to the logger of the context.
	 */
	public ProgressMonitor getProgressMonitor() {
		return new ProgressMonitor(getLogger());
	}

	/**
	 * Called by long running operations at each step: fails with a CancellationException if the current thread has
	 * been interrupted, so the operation stops.
	 */
	public void progress() {
		// isInterrupted leaves the flag set, so the interrupt is still visible after the
		// exception.
		if (Thread.currentThread().isInterrupted()) {
			throw new CancellationException("Interrupted: " + clazz.getName());
		}
	}
}
