package org.vellario.ext.org.magicwerk.brownies.core.types;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;

/**
 * A type of values which can be formatted as text and parsed from text: strings, primitives and their wrappers,
 * and enums.
 *
 * @param <T> type of values
 */
public class Type<T> {

	final Class<T> classType;

	/**
	 * Creates the type of the class.
	 */
	public Type(Class<T> classType) {
		this.classType = classType;
	}

	/**
	 * Returns the class of the values.
	 */
	public Class<T> getClassType() {
		return classType;
	}

	/**
	 * Formats the value, null gives an empty string.
	 */
	public String format(T value) {
		return ObjectTools.toString(value, "");
	}

	/**
	 * Parses the text. A null text gives null.
	 *
	 * @param check	if true, a text which cannot be parsed fails, else it gives null
	 * @return parsed value
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public T parse(String text, boolean check) {
		// Also returns null for primitive classes such as int.class.
		if (text == null) {
			return null;
		}
		try {
			Class<?> c = classType;
			Object value;
			// Object and CharSequence get the text unchanged.
			if (c == String.class || c == Object.class || c == CharSequence.class) {
				value = text;
			} else if (c == int.class || c == Integer.class) {
				// NumberFormatException is an IllegalArgumentException, so bad numbers reach the
				// catch below, as do unknown enum names.
				value = Integer.valueOf(text);
			} else if (c == long.class || c == Long.class) {
				value = Long.valueOf(text);
			} else if (c == short.class || c == Short.class) {
				value = Short.valueOf(text);
			} else if (c == byte.class || c == Byte.class) {
				value = Byte.valueOf(text);
			} else if (c == double.class || c == Double.class) {
				value = Double.valueOf(text);
			} else if (c == float.class || c == Float.class) {
				value = Float.valueOf(text);
			} else if (c == boolean.class || c == Boolean.class) {
				// Only exactly "true" or "false" are accepted; Boolean.valueOf alone would turn
				// any other text into false.
				CheckTools.check(text.equals("true") || text.equals("false"), "Invalid boolean: {}", text);
				value = Boolean.valueOf(text);
			} else if (c == char.class || c == Character.class) {
				CheckTools.check(text.length() == 1, "Invalid character: {}", text);
				value = text.charAt(0);
			} else if (c.isEnum()) {
				value = Enum.valueOf((Class<Enum>) c, text);
			} else {
				throw CheckTools.error("Type cannot be parsed: {}", c.getName());
			}
			return (T) value;
		} catch (IllegalArgumentException e) {
			if (check) {
				throw e;
			}
			// Gives null even for primitive classes, so a caller unboxing the result must handle
			// null.
			return null;
		}
	}
}
