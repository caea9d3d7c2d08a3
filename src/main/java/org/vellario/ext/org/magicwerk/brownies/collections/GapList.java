package org.vellario.ext.org.magicwerk.brownies.collections;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.RandomAccess;

/**
 * The implementation of {@link IList} used by the library.
 *
 * @param <E> type of elements
 */
public class GapList<E> extends ArrayList<E> implements IList<E> {

	/**
	 * Creates an empty list.
	 */
	public GapList() {
	}

	/**
	 * Creates an empty list with the specified initial capacity.
	 */
	public GapList(int capacity) {
		super(capacity);
	}

	/**
	 * Creates a list containing the specified elements.
	 */
	public GapList(Collection<? extends E> coll) {
		super(coll);
	}

	/**
	 * Creates a list containing the specified elements.
	 */
	@SafeVarargs
	public static <E> GapList<E> create(E... elems) {
		// No clone is needed here: the ArrayList constructor copies the elements out of the
		// Arrays.asList wrapper.
		return new GapList<>(Arrays.asList(elems));
	}

	/**
	 * Creates a list containing the elements of the specified collection.
	 */
	public static <E> GapList<E> create(Collection<? extends E> coll) {
		return new GapList<>(coll);
	}

	/**
	 * Returns an immutable list containing the specified elements.
	 */
	@SafeVarargs
	public static <E> IList<E> immutable(E... elems) {
		// The array is cloned because Arrays.asList writes through to its array, so later changes
		// to the caller's array would otherwise show in this list.
		return new ImmutableList<>(Arrays.asList(elems.clone()));
	}

	/**
	 * Returns an immutable empty list.
	 */
	public static <E> IList<E> EMPTY() {
		return new ImmutableList<>(Collections.emptyList());
	}

	/**
	 * Read-only IList view of a list.
	 */
	static class ImmutableList<E> extends AbstractList<E> implements IList<E>, RandomAccess, Serializable {

		/**
		 * Only get and size are overridden, so add, set and remove fall back to AbstractList and
		 * throw UnsupportedOperationException. Changes to the wrapped list stay visible.
		 */
		private final List<E> list;

		ImmutableList(List<E> list) {
			this.list = list;
		}

		@Override
		public E get(int index) {
			return list.get(index);
		}

		@Override
		public int size() {
			return list.size();
		}
	}
}
