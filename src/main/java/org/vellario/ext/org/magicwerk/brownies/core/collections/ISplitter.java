package org.vellario.ext.org.magicwerk.brownies.core.collections;

import java.util.List;

/**
 * Splits an element into parts, e.g. a name into the keys of its path in a tree.
 *
 * @param <E> type of elements
 * @param <K> type of parts
 */
@FunctionalInterface
public interface ISplitter<E, K> {

	/**
	 * Returns the parts of the element.
	 */
	List<K> split(E elem);
}
