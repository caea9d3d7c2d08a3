package org.vellario.ext.org.magicwerk.brownies.core;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.ICollectionTools;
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
				// The first element that is not null seeds the type.
				if (type == null) {
					type = c;
				}
				// Walks up superclasses only, never interfaces, until c fits: Integer and Long
				// give Number, and the walk ends at Object at the latest.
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
		// Every call of iterator returns the same iterator, so a second for-each finds nothing
		// left.
		return () -> iter;
	}

	/**
	 * Returns an iterable which returns the elements of the enumeration (so it can be iterated only once).
	 */
	public static <T> Iterable<T> asIterable(Enumeration<T> enumeration) {
		// Each iteration wraps the same enumeration, which is used up by the first one.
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
		return ICollectionTools.getFirstOrNull(map.values());
	}

	/**
	 * Returns the index of the first element which is the same object as elem, -1 if there is none.
	 */
	public static <E> int indexOfIdentity(List<E> list, E elem) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i) == elem) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns a new list with the elements of all collections.
	 */
	@SafeVarargs
	public static <E> IList<E> concat(Collection<? extends E>... colls) {
		IList<E> list = GapList.create();
		for (Collection<? extends E> coll : colls) {
			list.addAll(coll);
		}
		return list;
	}

	/**
	 * Returns the collection itself typed with another element type (unchecked).
	 */
	@SuppressWarnings("unchecked")
	public static <E> Collection<E> cast(Collection<?> coll) {
		return (Collection<E>) coll;
	}

	/**
	 * Returns the keys of the map which are mapped to the value, in the iteration order of the map.
	 */
	public static <K, V> Set<K> getKeysByValue(Map<K, V> map, V value) {
		Set<K> keys = new LinkedHashSet<>();
		for (Map.Entry<K, V> entry : map.entrySet()) {
			// A null value matches the keys mapped to null.
			if (ObjectTools.equals(entry.getValue(), value)) {
				keys.add(entry.getKey());
			}
		}
		return keys;
	}

	/**
	 * Returns a new set with the elements contained in both collections.
	 */
	public static <E> Set<E> intersect(Collection<? extends E> coll1, Collection<? extends E> coll2) {
		// LinkedHashSet keeps the order of coll1 and drops its duplicates.
		Set<E> set = new LinkedHashSet<>(coll1);
		set.retainAll(coll2);
		return set;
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
			// The size before insertion becomes the new index, so the first distinct element gets
			// 0, the next 1.
			return indexes.computeIfAbsent(elem, e -> indexes.size());
		}
	}

	/**
	 * Returns the part of list from the first to the last element of path if all elements of path occur in list in
	 * this order (not necessarily adjacent), null otherwise.
	 */
	public static <T> IList<T> getSubPath(IList<T> list, IList<T> path) {
		int start = -1;
		int pos = 0;
		for (T elem : path) {
			// pos only moves forward, so the elements of path must occur in this order; each
			// search resumes after the previous match.
			while (pos < list.size() && !ObjectTools.equals(list.get(pos), elem)) {
				pos++;
			}
			if (pos == list.size()) {
				return null;
			}
			if (start == -1) {
				start = pos;
			}
			// Steps past the match, so a repeated path element needs a later occurrence, and pos
			// ends one past the last match as exclusive end.
			pos++;
		}
		// E.g. list a b c d with path b d: start 1, pos 4, giving b c d. An empty path leaves
		// start at -1, hence the max, and pos at 0: an empty list.
		return GapList.create(list.subList(Math.max(start, 0), pos));
	}

	/**
	 * Returns the index of the first occurrence of sub as contiguous part of list, -1 if there is none.
	 */
	public static <T> int indexSubList(IList<T> list, IList<T> sub) {
		return Collections.indexOfSubList(list, sub);
	}

	/**
	 * Result of {@link #compareSets}: how the first set relates to the second.
	 */
	public enum SetCompare {
		/** The first set is a proper subset of the second */
		SUBSET,
		/** The first set is a proper superset of the second */
		SUPERSET,
		/** Neither: the sets are equal, disjoint or overlapping */
		OTHER
	}

	/**
	 * Compares the sets.
	 */
	public static <E> SetCompare compareSets(Set<E> s1, Set<E> s2) {
		boolean sub = s2.containsAll(s1);
		boolean sup = s1.containsAll(s2);
		// Equal sets contain each other and disjoint or overlapping ones don't, so both cases give
		// OTHER. An empty s1 with a non-empty s2 gives SUBSET.
		return (sub == sup) ? SetCompare.OTHER : (sub ? SetCompare.SUBSET : SetCompare.SUPERSET);
	}
}
