package org.vellario.ext.org.magicwerk.brownies.core.objects;

/**
 * A tuple of two items of different types.
 *
 * @param <T0> type of first item
 * @param <T1> type of second item
 */
public class Tuple<T0, T1> {

	final T0 item0;
	final T1 item1;

	/**
	 * The constructor is package private; other callers use of(), which infers both type
	 * parameters.
	 */
	Tuple(T0 item0, T1 item1) {
		this.item0 = item0;
		this.item1 = item1;
	}

	/**
	 * Creates a tuple.
	 */
	public static <T0, T1> Tuple<T0, T1> of(T0 item0, T1 item1) {
		return new Tuple<>(item0, item1);
	}

	/**
	 * Returns the first item.
	 */
	public T0 getItem0() {
		return item0;
	}

	/**
	 * Returns the second item.
	 */
	public T1 getItem1() {
		return item1;
	}
}
