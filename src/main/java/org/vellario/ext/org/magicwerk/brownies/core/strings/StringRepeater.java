package org.vellario.ext.org.magicwerk.brownies.core.strings;

/**
 * Repeats a string a given number of times, e.g. to build indentation.
 */
public class StringRepeater {

	private final String str;

	/**
	 * Creates a repeater for the specified string.
	 *
	 * @param str	string to repeat
	 */
	public StringRepeater(String str) {
		this.str = str;
	}

	/**
	 * Returns the string repeated the specified number of times.
	 *
	 * @param num	number of repetitions (0 gives an empty string)
	 * @return		repeated string
	 */
	public String repeat(int num) {
		// A negative num throws IllegalArgumentException from String.repeat.
		return str.repeat(num);
	}
}
