package org.vellario.ext.org.magicwerk.brownies.core.function;

import java.util.function.Function;

/**
 * Common functions.
 */
public class Functions {

	/**
	 * Function which returns the same value for every input.
	 */
	public static class ConstFunction<T, R> implements Function<T, R> {

		private final R value;

		ConstFunction(R value) {
			this.value = value;
		}

		/**
		 * Returns a function which always returns the value.
		 */
		public static <T, R> ConstFunction<T, R> of(R value) {
			return new ConstFunction<>(value);
		}

		@Override
		public R apply(T t) {
			// The same instance is returned for every input, including null.
			return value;
		}
	}
}
