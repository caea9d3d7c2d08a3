package org.vellario.ext.org.magicwerk.brownies.core.objects;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An array of fixed size as object, which can be iterated.
 *
 * @param <T> type of elements
 */
public interface IArray<T> extends Iterable<T> {

	/**
	 * Returns the number of elements.
	 */
	int size();

	/**
	 * Returns the element at the index.
	 */
	T get(int index);

	/**
	 * Returns an iterator over the elements in index order.
	 */
	@Override
	default Iterator<T> iterator() {
		// The iterator calls size() and get() on every step, so it sees the current elements;
		// remove keeps the Iterator default and is unsupported.
		return new Iterator<T>() {
			int index;

			@Override
			public boolean hasNext() {
				return index < size();
			}

			@Override
			public T next() {
				// Throws as the Iterator contract requires once all indexes 0 to size()-1 are
				// returned.
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				return get(index++);
			}
		};
	}
}
