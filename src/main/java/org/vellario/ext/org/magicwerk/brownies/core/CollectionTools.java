package org.vellario.ext.org.magicwerk.brownies.core;

import java.util.List;

public class CollectionTools {

	/**
	 * Returns the element at the index, or null if the list is null or has no element at the index.
	 */
	public static <E> E get(List<E> list, int index) {
		return (list != null && index >= 0 && index < list.size()) ? list.get(index) : null;
	}
}
