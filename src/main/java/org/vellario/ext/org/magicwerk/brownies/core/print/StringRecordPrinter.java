package org.vellario.ext.org.magicwerk.brownies.core.print;

/**
 * Prints a record of named values into a string, as "name=value, name=value".
 */
public class StringRecordPrinter {

	private final StringBuilder buf = new StringBuilder();

	/**
	 * Adds a named value.
	 */
	public StringRecordPrinter add(String name, Object value) {
		if (buf.length() > 0) {
			buf.append(", ");
		}
		buf.append(name).append('=').append(value);
		return this;
	}

	@Override
	public String toString() {
		return buf.toString();
	}
}
