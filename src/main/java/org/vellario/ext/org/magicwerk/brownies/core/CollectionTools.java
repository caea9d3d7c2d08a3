package org.vellario.ext.org.magicwerk.brownies.core;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.objects.Pair;

/**
 * Tool methods for collections.
 */
public class CollectionTools {

	/**
	 * Returns the element at the index, or null if the list is null or has no element at the index.
	 */
	public static <E> E get(List<E> list, int index) {
		return (list != null && index >= 0 && index < list.size()) ? list.get(index) : null;
	}

	/**
	 * Returns the most specific class which all elements which are not null are instances of, null if there is no
	 * such element.
	 */
	public static Class<?> getCommonType(Collection<?> coll) {
		Class<?> type = null;
		for (Object elem : coll) {
			if (elem != null) {
				Class<?> c = elem.getClass();
				if (type == null) {
					type = c;
				}
				while (!type.isAssignableFrom(c)) {
					type = type.getSuperclass();
				}
			}
		}
		return type;
	}

	/**
	 * Returns the common types of the keys and of the values of the map (see {@link #getCommonType(Collection)}).
	 */
	public static Pair<Class<?>> getCommonType(Map<?, ?> map) {
		return new Pair<>(getCommonType(map.keySet()), getCommonType(map.values()));
	}

	/**
	 * Returns an iterable which returns the iterator (so it can be iterated only once).
	 */
	public static <T> Iterable<T> asIterable(Iterator<T> iter) {
		return () -> iter;
	}

	/**
	 * Returns an iterable which returns the elements of the enumeration (so it can be iterated only once).
	 */
	public static <T> Iterable<T> asIterable(Enumeration<T> enumeration) {
		return enumeration::asIterator;
	}

	/**
	 * Returns a list with the elements of the iterable.
	 */
	public static <T> IList<T> materialize(Iterable<T> iterable) {
		IList<T> list = GapList.create();
		iterable.forEach(list::add);
		return list;
	}

	/**
	 * Returns the first value of the map in its iteration order, null if the map is empty.
	 */
	public static <V> V getFirstValue(Map<?, V> map) {
		Iterator<V> iter = map.values().iterator();
		return iter.hasNext() ? iter.next() : null;
	}

	/**
	 * Assigns an index to elements.
	 */
	public interface Indexer<T> {
		/**
		 * Returns the index of the element.
		 */
		int get(T elem);
	}

	/**
	 * Assigns the indexes 0, 1, ... to distinct elements in the order they are first asked for: equal elements
	 * get the same index.
	 */
	public static class UniqueIndexer<T> implements Indexer<T> {
		final Map<T, Integer> indexes = new HashMap<>();

		@Override
		public int get(T elem) {
			return indexes.computeIfAbsent(elem, e -> indexes.size());
		}
	}
}
