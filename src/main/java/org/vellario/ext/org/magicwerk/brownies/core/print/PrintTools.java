package org.vellario.ext.org.magicwerk.brownies.core.print;

import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;

/**
 * Tool methods for printing values.
 */
public class PrintTools {

	/**
	 * Returns true for the types of simple values: primitives and their wrappers, numbers, strings and enums.
	 */
	public static boolean isSimpleType(Class<?> type) {
		// isPrimitive is true for void.class too; the Number and Enum checks accept any subclass,
		// e.g. BigDecimal or an enum constant with its own body.
		return type.isPrimitive() || type == Boolean.class || type == Character.class || type == String.class
				|| Number.class.isAssignableFrom(type) || Enum.class.isAssignableFrom(type);
	}

	/**
	 * Returns true if the value is null or of a simple type.
	 */
	public static boolean isSimpleValue(Object value) {
		return value == null || isSimpleType(value.getClass());
	}

	/**
	 * Formats a value of a simple type: strings in double quotes, characters in single quotes, other values with
	 * toString().
	 */
	public static String formatSimpleValue(Object value) {
		if (value instanceof String) {
			// Quotes inside the string are not escaped.
			return "\"" + value + "\"";
		} else if (value instanceof Character) {
			return "'" + value + "'";
		} else {
			// value must not be null here, as toString() would throw; isSimpleValue accepts null
			// but this method does not.
			return value.toString();
		}
	}

	/**
	 * Returns the short name of a primitive type or a class of package java.lang (e.g. "int", "String"), null for
	 * other types.
	 */
	public static String getSimpleTypeName(Class<?> type) {
		// Arrays are excluded since an array of String also reports package "java.lang"; a nested
		// class such as Thread.State gives just "State".
		if (type.isPrimitive() || (!type.isArray() && "java.lang".equals(type.getPackageName()))) {
			return type.getSimpleName();
		}
		return null;
	}

	/**
	 * Returns the text of the object, null for null.
	 */
	public static String toString(Object obj) {
		return ObjectTools.toString(obj, null);
	}
}
