package org.vellario.ext.org.magicwerk.brownies.core.objects;

/**
 * A pair of two items of the same type.
 *
 * @param <T> type of items
 */
public class Pair<T> {

	private final T item0;
	private final T item1;

	/**
	 * Creates a pair.
	 */
	public Pair(T item0, T item1) {
		this.item0 = item0;
		this.item1 = item1;
	}

	/**
	 * Returns the first item.
	 */
	public T getItem0() {
		return item0;
	}

	/**
	 * Returns the second item.
	 */
	public T getItem1() {
		return item1;
	}

	/**
	 * Returns the number of items, always 2.
	 */
	public int size() {
		return 2;
	}

	/**
	 * Returns the item with the index 0 or 1.
	 */
	public T get(int index) {
		// Index access mirrors the getters so a pair can be handled like a list of two; any other
		// index throws.
		switch (index) {
		case 0:
			return item0;
		case 1:
			return item1;
		default:
			throw new IndexOutOfBoundsException("Index: " + index);
		}
	}
}
