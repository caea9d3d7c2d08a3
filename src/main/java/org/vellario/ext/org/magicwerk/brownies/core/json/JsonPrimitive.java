package org.vellario.ext.org.magicwerk.brownies.core.json;

/**
 * A JSON primitive: null, a boolean, a number, or a string (any other object is written as its string
 * representation).
 */
public class JsonPrimitive extends JsonValue {

	private final Object value;

	/**
	 * Creates a primitive for the value.
	 */
	public JsonPrimitive(Object value) {
		this.value = value;
	}

	@Override
	void write(StringBuilder buf) {
		// null, booleans and numbers are written bare, so null becomes the text null and true
		// stays true without quotes.
		if (value == null || value instanceof Boolean || value instanceof Number) {
			buf.append(value);
		} else {
			writeString(buf, value.toString());
		}
	}

	static void writeString(StringBuilder buf, String str) {
		buf.append('"');
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			// Quote and backslash are the only characters that take a backslash prefix.
			if (c == '"' || c == '\\') {
				buf.append('\\').append(c);
			} else if (c < 0x20) {
				buf.append(String.format("\\u%04x", (int) c));
			} else {
				buf.append(c);
			}
		}
		buf.append('"');
	}
}
