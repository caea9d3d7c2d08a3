package org.vellario.ext.org.magicwerk.brownies.core.function;

import java.util.Objects;
import java.util.function.Predicate;

/**
 * Common predicates.
 */
public class Predicates {

	private static final Predicate<Object> ALLOW = v -> true;
	private static final Predicate<Object> DENY = v -> false;

	/**
	 * Returns a predicate which is always true.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> allow() {
		// One shared instance serves every type, as it ignores its argument.
		return (Predicate<T>) ALLOW;
	}

	/**
	 * Returns a predicate which is always false.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> deny() {
		return (Predicate<T>) DENY;
	}

	/**
	 * Returns a predicate which is true for values equal to the element (also for null).
	 */
	public static <T> EqualsPredicate<T> is(T elem) {
		return new EqualsPredicate<>(elem);
	}

	/**
	 * Predicate which is true for values equal to an element.
	 */
	public static class EqualsPredicate<T> implements Predicate<T> {

		private final T elem;

		EqualsPredicate(T elem) {
			this.elem = elem;
		}

		/**
		 * Returns the element values are compared with.
		 */
		public T getElem() {
			return elem;
		}

		@Override
		public boolean test(T value) {
			// null matches only null; otherwise elem.equals(value) decides.
			return Objects.equals(elem, value);
		}

		@Override
		public String toString() {
			// E.g. "is 5" for the element 5.
			return "is " + elem;
		}
	}
}
