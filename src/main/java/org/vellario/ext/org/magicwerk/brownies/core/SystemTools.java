package org.vellario.ext.org.magicwerk.brownies.core;

/**
 * Tools for the system the program runs on.
 */
public class SystemTools {

	/**
	 * Kind of operating system, as far as paths are concerned.
	 */
	public enum Os {
		WINDOWS,
		UNIX
	}

	/**
	 * Returns the number of processors available to the JVM.
	 */
	public static int getNumAvailableProcessors() {
		// The count can change while the JVM runs, so it is read on each call.
		return Runtime.getRuntime().availableProcessors();
	}
}
