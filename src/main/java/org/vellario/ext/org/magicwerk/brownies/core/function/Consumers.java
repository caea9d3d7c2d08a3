package org.vellario.ext.org.magicwerk.brownies.core.function;

import java.util.function.Consumer;

/**
 * Common consumers.
 */
public class Consumers {

	private static final Consumer<Object> IGNORE = v -> {
	};

	/**
	 * Returns a consumer which does nothing.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Consumer<T> ignore() {
		// One shared instance serves every type, as it never touches its argument.
		return (Consumer<T>) IGNORE;
	}
}
