package org.vellario.ext.org.magicwerk.brownies.core.collections.buffer;

/**
 * This class defines a list managing buffer objects.
 * 
 * It provides a list interface to do the administration of a byte array.
 *
 * @param <T>   object type of list elements
 */
public abstract class BufferObjectList<T> {

	abstract public int size();

	abstract public T get(int index);

	abstract public void set(int index, T elem);

	abstract public void add(int index, T elem);

	/**
	 * Appends at the end, because size() is the only valid insert position after the last element.
	 */
	public void add(T elem) {
		add(size(), elem);
	}

	abstract public void clear();

}
