package org.vellario.ext.org.magicwerk.brownies.core;

/**
 * Tool methods for types and their values.
 */
public class TypeTools {

	/**
	 * Formats the value as text, null gives an empty string.
	 */
	public static String format(Object value) {
		// Unlike String.valueOf, null becomes "" rather than "null".
		return ObjectTools.toString(value, "");
	}
}
