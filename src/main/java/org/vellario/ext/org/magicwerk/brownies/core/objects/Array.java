package org.vellario.ext.org.magicwerk.brownies.core.objects;

import java.util.Arrays;

/**
 * An array of fixed size as object, e.g. the value of an annotation member of array type.
 *
 * @param <T> type of elements
 */
public class Array<T> implements IArray<T> {

	/**
	 * Elements are held as Object[] because an array of T cannot be created; get casts back.
	 */
	private final Object[] values;

	/**
	 * Creates an array of the size with all elements null.
	 */
	public Array(int size) {
		// A negative size throws NegativeArraySizeException; zero gives an empty array.
		this.values = new Object[size];
	}

	/**
	 * Returns the number of elements.
	 */
	public int size() {
		return values.length;
	}

	/**
	 * Returns the element at the index.
	 */
	@SuppressWarnings("unchecked")
	public T get(int index) {
		// The cast is unchecked, so only values passed through set guarantee the element type.
		return (T) values[index];
	}

	/**
	 * Sets the element at the index.
	 */
	public void set(int index, T value) {
		values[index] = value;
	}

	@Override
	public String toString() {
		return Arrays.toString(values);
	}
}
