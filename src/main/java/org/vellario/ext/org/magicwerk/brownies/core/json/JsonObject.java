package org.vellario.ext.org.magicwerk.brownies.core.json;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A JSON object: members with names, in the order they are added.
 */
public class JsonObject extends JsonValue {

	/**
	 * LinkedHashMap keeps insertion order for writing; adding an existing name replaces its value
	 * but keeps its first position.
	 */
	private final Map<String, JsonValue> members = new LinkedHashMap<>();

	/**
	 * Adds a member. A value which is not a JsonValue is added as JsonPrimitive.
	 */
	public JsonObject add(String name, Object value) {
		members.put(name, value instanceof JsonValue ? (JsonValue) value : new JsonPrimitive(value));
		return this;
	}

	@Override
	void write(StringBuilder buf) {
		buf.append('{');
		boolean first = true;
		for (Map.Entry<String, JsonValue> e : members.entrySet()) {
			if (!first) {
				buf.append(',');
			}
			first = false;
			// Names are escaped exactly like string values, so quotes and control characters in a
			// name stay valid JSON.
			JsonPrimitive.writeString(buf, e.getKey());
			buf.append(':');
			e.getValue().write(buf);
		}
		buf.append('}');
	}
}
