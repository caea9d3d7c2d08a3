/*
 * Keeps int values in the first size slots of a growable array, so every read and write is bounded
 * by size rather than the array length. Inserts and removals shift the tail with System.arraycopy.
 */
package org.vellario.ext.org.magicwerk.brownies.collections.primitive;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * The implementation of {@link IIntList}, storing the values in an int array.
 */
public class IntGapList implements IIntList {

	private int[] values = new int[10];
	private int size;

	/**
	 * Creates an empty list.
	 */
	public static IntGapList create() {
		return new IntGapList();
	}

	@Override
	public int get(int index) {
		checkIndex(index, size);
		return values[index];
	}

	@Override
	public int getLast() {
		if (size == 0) {
			throw new NoSuchElementException();
		}
		return values[size - 1];
	}

	@Override
	public int set(int index, int value) {
		checkIndex(index, size);
		int old = values[index];
		values[index] = value;
		return old;
	}

	@Override
	public void add(int index, int value) {
		// The bound is size + 1 so that index == size is accepted and appends at the end.
		checkIndex(index, size + 1);
		if (size == values.length) {
			// Grows by half plus one, e.g. a full array of 10 slots becomes 16.
			values = Arrays.copyOf(values, size * 3 / 2 + 1);
		}
		System.arraycopy(values, index, values, index + 1, size - index);
		values[index] = value;
		size++;
	}

	@Override
	public int remove(int index) {
		checkIndex(index, size);
		int old = values[index];
		System.arraycopy(values, index + 1, values, index, size - index - 1);
		size--;
		return old;
	}

	@Override
	public void clear() {
		// The old values stay in the array, but checkIndex keeps them out of reach until they are
		// overwritten.
		size = 0;
	}

	static void checkIndex(int index, int max) {
		if (index < 0 || index >= max) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + max);
		}
	}
}
