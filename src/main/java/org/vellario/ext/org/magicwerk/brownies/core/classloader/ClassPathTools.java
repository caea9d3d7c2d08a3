package org.vellario.ext.org.magicwerk.brownies.core.classloader;

/**
 * Tools for class paths.
 */
public class ClassPathTools {

	/**
	 * Returns the class path of the running application.
	 */
	public static String getSystemClassPath() {
		return System.getProperty("java.class.path");
	}
}
