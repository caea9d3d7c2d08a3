package org.vellario.ext.org.magicwerk.brownies.core;

/**
 * Tools for strings.
 */
public class StringTools {

	/**
	 * Returns true if the string is null or empty.
	 */
	public static boolean isEmpty(String str) {
		// A string of spaces is not empty.
		return str == null || str.isEmpty();
	}
}
