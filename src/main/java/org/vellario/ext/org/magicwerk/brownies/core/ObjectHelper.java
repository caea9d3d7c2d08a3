package org.vellario.ext.org.magicwerk.brownies.core;

import java.util.Objects;
import java.util.function.Function;

/**
 * Implements equals, hashCode and compareTo of a class from the values its getters return. Without getters, an object
 * is only equal to itself.
 */
public class ObjectHelper {

	/**
	 * Implements equals: true if both are the same object, or if they have the same class and all getters return equal
	 * values.
	 */
	@SafeVarargs
	@SuppressWarnings("unchecked")
	public static <T> boolean implEquals(T obj, Object that, Function<T, ?>... getters) {
		if (obj == that) {
			return true;
		}
		// The classes must be identical, so a subclass instance is never equal. Without getters
		// distinct objects are never equal, matching the identity hash code of implHashCode.
		if (that == null || obj.getClass() != that.getClass() || getters.length == 0) {
			return false;
		}
		for (Function<T, ?> getter : getters) {
			// The classes were found identical above, so the cast holds.
			if (!Objects.equals(getter.apply(obj), getter.apply((T) that))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Implements hashCode over the values the getters return, the identity hash code without getters.
	 */
	@SafeVarargs
	public static <T> int implHashCode(T obj, Function<T, ?>... getters) {
		if (getters.length == 0) {
			return System.identityHashCode(obj);
		}
		int hash = 1;
		for (Function<T, ?> getter : getters) {
			// The same 31-based formula as Arrays.hashCode over the getter values; null counts as
			// 0.
			hash = 31 * hash + Objects.hashCode(getter.apply(obj));
		}
		return hash;
	}

	/**
	 * Implements compareTo: the values of the getters are compared in turn until one differs.
	 */
	@SafeVarargs
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> int implCompare(T obj, T that, Function<T, ? extends Comparable>... getters) {
		for (Function<T, ? extends Comparable> getter : getters) {
			// Without getters the result is 0, meaning equal.
			int cmp = getter.apply(obj).compareTo(getter.apply(that));
			if (cmp != 0) {
				return cmp;
			}
		}
		return 0;
	}
}
