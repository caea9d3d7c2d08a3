package org.vellario.ext.org.magicwerk.brownies.core;

import java.util.function.Function;

/**
 * Tool methods for functions.
 */
public class FuncTools {

	/**
	 * Returns the value if it is not null, else the default value.
	 */
	public static <T> T nvl(T value, T defaultValue) {
		return value != null ? value : defaultValue;
	}

	/**
	 * Applies the functions in turn, each to the result of the previous one. Returns null as soon as a result is null
	 * or a function fails with a ClassCastException, so the functions can cast their input to the expected type.
	 */
	public static <T, R1, R2, R3> R3 getIf(T value, Function<T, R1> f1, Function<R1, R2> f2, Function<R2, R3> f3) {
		try {
			// A null at any step skips the remaining functions.
			R1 r1 = value != null ? f1.apply(value) : null;
			R2 r2 = r1 != null ? f2.apply(r1) : null;
			return r2 != null ? f3.apply(r2) : null;
		} catch (ClassCastException e) {
			return null;
		}
	}
}
