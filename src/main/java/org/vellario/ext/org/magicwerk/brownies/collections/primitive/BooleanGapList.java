package org.vellario.ext.org.magicwerk.brownies.collections.primitive;

import java.util.Arrays;

/**
 * The implementation of {@link IBooleanList}, storing the values in a boolean array.
 */
public class BooleanGapList implements IBooleanList {

	private boolean[] values;
	private int size;

	/**
	 * Creates an empty list with the specified initial capacity.
	 */
	public BooleanGapList(int capacity) {
		// Capacity is not size: the list starts empty, so get and set fail until initMult sets a
		// size.
		values = new boolean[capacity];
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public boolean get(int index) {
		// The index is checked against size, not values.length, so slots past size cannot be read.
		IntGapList.checkIndex(index, size);
		return values[index];
	}

	@Override
	public boolean set(int index, boolean value) {
		IntGapList.checkIndex(index, size);
		boolean old = values[index];
		values[index] = value;
		return old;
	}

	@Override
	public BooleanGapList initMult(int num, boolean value) {
		if (values.length < num) {
			// The array is replaced only when it is too small. The old values are not kept, since
			// the first num slots are overwritten anyway.
			values = new boolean[num];
		}
		// Only slots 0 to num - 1 are filled; for example num 3 sets slots 0, 1 and 2. Later slots
		// keep old values but lie past size.
		Arrays.fill(values, 0, num, value);
		size = num;
		return this;
	}
}
