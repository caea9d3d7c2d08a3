package org.vellario.ext.org.magicwerk.brownies.core.cache;

import java.util.function.Supplier;

/**
 * A value computed on first use and kept until it is reset.
 *
 * @param <T> type of value
 */
public class Cache<T> {

	final Supplier<T> supplier;
	T value;
	/**
	 * A separate flag, so a computed null is kept instead of being computed again on every get.
	 */
	boolean valid;

	Cache(Supplier<T> supplier) {
		this.supplier = supplier;
	}

	/**
	 * Creates a cache computing its value with the supplier.
	 */
	public static <T> Cache<T> of(Supplier<T> supplier) {
		return new Cache<>(supplier);
	}

	/**
	 * Returns the value, computing it if it is not valid.
	 */
	public T get() {
		if (!valid) {
			value = supplier.get();
			valid = true;
		}
		return value;
	}

	/**
	 * Drops the value, so the next get computes it again.
	 */
	public void reset() {
		// Dropping the value also lets it be garbage collected before the next get.
		value = null;
		valid = false;
	}
}
