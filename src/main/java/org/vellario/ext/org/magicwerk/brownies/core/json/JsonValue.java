package org.vellario.ext.org.magicwerk.brownies.core.json;

/**
 * A JSON value; its string representation is the JSON text.
 */
public abstract class JsonValue {

	/**
	 * Appends the JSON text of this value.
	 */
	abstract void write(StringBuilder buf);

	@Override
	public String toString() {
		// The whole text is rebuilt on each call; nothing is cached.
		StringBuilder buf = new StringBuilder();
		write(buf);
		return buf.toString();
	}
}
