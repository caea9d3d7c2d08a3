package org.vellario.ext.org.magicwerk.brownies.core.logback;

import org.vellario.ext.ch.qos.logback.classic.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * Tool methods for logback.
 */
public class LogbackTools {

	/**
	 * getCallerClass needs RETAIN_CLASS_REFERENCE and throws UnsupportedOperationException without
	 * it.
	 */
	private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

	/**
	 * Returns the logger named after the calling class.
	 */
	public static Logger getLogger() {
		// The caller is the class whose method called getLogger; the cast fails unless the factory
		// returns a logback Logger.
		return (Logger) LoggerFactory.getLogger(WALKER.getCallerClass());
	}
}
