/*
 * Keeps JSON values in insertion order and writes them as JSON array text, with each element
 * writing itself and commas between elements.
 */
package org.vellario.ext.org.magicwerk.brownies.core.json;

import java.util.ArrayList;
import java.util.List;

/**
 * A JSON array.
 */
public class JsonArray extends JsonValue {

	private final List<JsonValue> values = new ArrayList<>();

	/**
	 * Appends a value.
	 */
	public JsonArray add(JsonValue value) {
		values.add(value);
		return this;
	}

	@Override
	void write(StringBuilder buf) {
		buf.append('[');
		for (int i = 0; i < values.size(); i++) {
			// Only elements after the first get a leading comma, so an empty array writes "[]".
			if (i > 0) {
				buf.append(',');
			}
			values.get(i).write(buf);
		}
		buf.append(']');
	}
}
