package org.vellario.ext.org.magicwerk.brownies.collections.primitive;

/**
 * A list of primitive boolean values.
 */
public interface IBooleanList {

	/**
	 * Returns the number of values.
	 */
	int size();

	/**
	 * Returns the value at the index.
	 */
	boolean get(int index);

	/**
	 * Replaces the value at the index and returns the old one.
	 */
	boolean set(int index, boolean value);

	/**
	 * Initializes the list so that it contains the value the specified number of times.
	 */
	IBooleanList initMult(int num, boolean value);
}
