package org.vellario.ext.org.magicwerk.brownies.collections.primitive;

/**
 * A list of primitive int values.
 */
public interface IIntList {

	/**
	 * Returns the value at the index.
	 */
	int get(int index);

	/**
	 * Returns the last value, fails if the list is empty.
	 */
	int getLast();

	/**
	 * Replaces the value at the index and returns the old one.
	 */
	int set(int index, int value);

	/**
	 * Inserts the value at the index.
	 */
	void add(int index, int value);

	/**
	 * Removes the value at the index and returns it.
	 */
	int remove(int index);

	/**
	 * Removes all values.
	 */
	void clear();
}
