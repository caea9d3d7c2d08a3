package org.vellario.ext.org.magicwerk.brownies.core.strings;

/**
 * Joins strings with a separator.
 */
public class StringAdder {

	private final String separator;
	private final StringBuilder buf = new StringBuilder();
	/**
	 * Tracks whether anything was added, not the buffer length, so add("").add("a") with "," gives
	 * ",a".
	 */
	private boolean empty = true;

	/**
	 * Creates an adder putting the separator between the added strings.
	 */
	public StringAdder(String separator) {
		this.separator = separator;
	}

	/**
	 * Adds a string.
	 */
	public StringAdder add(String str) {
		if (!empty) {
			buf.append(separator);
		}
		buf.append(str);
		empty = false;
		return this;
	}

	@Override
	public String toString() {
		return buf.toString();
	}
}
