package org.vellario.ext.org.magicwerk.brownies.core;

import java.util.Arrays;
import java.util.Objects;

/**
 * Tool methods for objects.
 */
public class ObjectTools {

	/**
	 * Returns true if both objects are null or equal.
	 */
	public static boolean equals(Object obj1, Object obj2) {
		return Objects.equals(obj1, obj2);
	}

	/**
	 * Implements equals: the objects are equal if they are the same, or if both are not null, have the same class and
	 * all pairs of field values are equal.
	 *
	 * @param fieldPairs the field values of both objects: field1 of obj1, field1 of obj2, field2 of obj1, ...
	 */
	public static boolean equalsObjects(Object obj1, Object obj2, Object... fieldPairs) {
		if (obj1 == obj2) {
			return true;
		}
		// The classes must be identical, so a subclass instance is never equal.
		if (obj1 == null || obj2 == null || obj1.getClass() != obj2.getClass()) {
			return false;
		}
		// Entry i belongs to obj1 and entry i + 1 to obj2; the first differing pair ends the loop.
		for (int i = 0; i < fieldPairs.length; i += 2) {
			if (!Objects.equals(fieldPairs[i], fieldPairs[i + 1])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a hash code over the values.
	 */
	public static int hashCode(Object... values) {
		// A 31-based hash over the values, with null counting as 0; no values give 1.
		return Arrays.hashCode(values);
	}

	/**
	 * Implements compareTo: the pairs of field values are compared in turn until one differs.
	 *
	 * @param fieldPairs the comparable field values of both objects: field1 of obj1, field1 of obj2, ...
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static int compareFields(Object... fieldPairs) {
		for (int i = 0; i < fieldPairs.length; i += 2) {
			// The first value of each pair must be Comparable and not null; a null second value is
			// passed to its compareTo.
			int cmp = ((Comparable) fieldPairs[i]).compareTo(fieldPairs[i + 1]);
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}

	/**
	 * Returns the identity hash code of the object.
	 */
	public static int getIdentityHashCode(Object obj) {
		return System.identityHashCode(obj);
	}

	/**
	 * Returns true if the value equals one of the specified values.
	 */
	@SafeVarargs
	public static <T> boolean isOneOf(T value, T... values) {
		for (T v : values) {
			// A null value matches a null entry of values.
			if (Objects.equals(value, v)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the object cast to the class, or null if it is not an instance of it.
	 */
	public static <C> C castOr(Object obj, Class<C> clazz) {
		// A null obj gives null, since isInstance is false for null.
		return clazz.isInstance(obj) ? clazz.cast(obj) : null;
	}

	/**
	 * Returns the string representation of the object, "null" for null.
	 */
	public static String toString(Object obj) {
		return String.valueOf(obj);
	}

	/**
	 * Returns the string representation of the object, or the specified string for null.
	 */
	public static String toString(Object obj, String nullStr) {
		return obj != null ? obj.toString() : nullStr;
	}
}
