package org.vellario.ext.org.magicwerk.brownies.core;

import java.util.Collections;
import java.util.Set;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;

public class CollectionTools {

	/**
	 * Returns the part of list from the first to the last element of path if all elements of path occur in list in
	 * this order (not necessarily adjacent), null otherwise.
	 */
	public static <T> IList<T> getSubPath(IList<T> list, IList<T> path) {
		int start = -1;
		int pos = 0;
		for (T elem : path) {
			while (pos < list.size() && !ObjectTools.equals(list.get(pos), elem)) {
				pos++;
			}
			if (pos == list.size()) {
				return null;
			}
			if (start == -1) {
				start = pos;
			}
			pos++;
		}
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
		/** Both sets are equal */
		EQUAL,
		/** The first set is a proper subset of the second */
		SUBSET,
		/** The first set is a proper superset of the second */
		SUPERSET,
		/** The sets have no common element */
		DISJOINT,
		/** The sets have common and different elements */
		OVERLAP
	}

	/**
	 * Compares the sets.
	 */
	public static <E> SetCompare compareSets(Set<E> s1, Set<E> s2) {
		boolean sub = s2.containsAll(s1);
		boolean sup = s1.containsAll(s2);
		if (sub && sup) {
			return SetCompare.EQUAL;
		} else if (sub) {
			return SetCompare.SUBSET;
		} else if (sup) {
			return SetCompare.SUPERSET;
		}
		return Collections.disjoint(s1, s2) ? SetCompare.DISJOINT : SetCompare.OVERLAP;
	}
}
