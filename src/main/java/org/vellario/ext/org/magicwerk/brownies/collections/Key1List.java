package org.vellario.ext.org.magicwerk.brownies.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Function;

/**
 * A list whose elements can be found by a key. With a sorted key, elements are added at the position of their key.
 * Instances are created with a {@link Builder}.
 *
 * @param <E> type of elements
 * @param <K1> type of key 1
 */
public class Key1List<E, K1> extends KeyList<E> {

	Key1List(KeyMaps<E> keyMaps) {
		super(keyMaps);
	}

	/**
	 * Builder for a Key1List.
	 */
	public static class Builder<E, K1> {

		/**
		 * The built list takes this KeyMaps object itself, not a copy.
		 */
		final KeyMaps<E> keyMaps = new KeyMaps<>();
		Collection<? extends E> content;

		/**
		 * Defines key 1, which may be null and need not be unique.
		 */
		public Builder<E, K1> withKey1Map(Function<? super E, K1> mapper) {
			keyMaps.setKey(0, mapper, false);
			return this;
		}

		/**
		 * Defines key 1 as primary key, which must be unique and not null.
		 */
		public Builder<E, K1> withPrimaryKey1Map(Function<? super E, K1> mapper) {
			keyMaps.setKey(0, mapper, true);
			return this;
		}

		/**
		 * Keeps the list sorted by key 1.
		 */
		public Builder<E, K1> withKey1Sort(boolean sort) {
			// This may be called before or after withKey1Map, because setKey keeps an existing
			// sort flag.
			keyMaps.setSort(0, sort);
			return this;
		}

		/**
		 * Sets the initial elements.
		 */
		public Builder<E, K1> withContent(Collection<? extends E> content) {
			this.content = content;
			return this;
		}

		/**
		 * Creates the list.
		 */
		public Key1List<E, K1> build() {
			// Content is added after construction so that each element passes the checks and
			// sorted placement in doAdd. Null content gives an empty list.
			return KeyList.fill(new Key1List<>(keyMaps), content);
		}
	}

	@Override
	protected boolean doAdd(int index, E elem) {
		// Only appends (-1) are placed by key. An explicit index from add(int, E) is used as
		// given.
		if (index == -1 && keyMaps.keyDef(0).sort) {
			int pos = Collections.binarySearch(list, elem, keyMaps.comparator(0));
			// For example, keys 1, 3, 5 and a new key 4 give pos -3, so index 2. A found key 3
			// gives pos 1, so index 2, after that match. With duplicates, binarySearch may return
			// any equal element.
			index = pos < 0 ? -pos - 1 : pos + 1;
		}
		return super.doAdd(index, elem);
	}

	/**
	 * Returns a copy of the list with the same keys.
	 */
	@Override
	public Key1List<E, K1> copy() {
		// Elements are re-added into a fresh configuration, so they are checked and sorted again.
		return KeyList.fill(new Key1List<>(keyMaps.copyConfig()), this);
	}

	/**
	 * Returns the function which maps an element to its key 1.
	 */
	@SuppressWarnings("unchecked")
	public Function<E, K1> getKey1Mapper() {
		return (Function<E, K1>) keyMaps.keyDef(0).mapper;
	}

	/**
	 * Returns the first element with the key, null if there is none.
	 */
	public E getByKey1(K1 key) {
		return keyMaps.get(0, key);
	}

	/**
	 * Returns all elements with the key.
	 */
	public IList<E> getAllByKey1(K1 key) {
		return GapList.create(keyMaps.getAll(0, key));
	}

	/**
	 * Returns true if an element with the key is contained.
	 */
	public boolean containsKey1(K1 key) {
		return keyMaps.containsKey(0, key);
	}

	/**
	 * Returns the keys of all elements, in list order and with duplicates.
	 */
	public IList<K1> getAllKeys1() {
		// The mapper is applied again for each element, in list order, so duplicates appear once
		// per element.
		return map(e -> keyMaps.<K1> getKey(0, e));
	}

	/**
	 * Returns the distinct keys.
	 */
	public Set<K1> getDistinctKeys1() {
		return keyMaps.getDistinctKeys(0);
	}

	/**
	 * Replaces the element with the same key 1 by the element, or adds it if there is none.
	 *
	 * @return the replaced element, null if the element was added
	 */
	public E putByKey1(E elem) {
		// Only the first element with the key is replaced. Others with the same key remain. set
		// writes at indexOf(old), the first position equal to old.
		E old = keyMaps.get(0, keyMaps.getKey(0, elem));
		if (old == null) {
			add(elem);
		} else {
			set(indexOf(old), elem);
		}
		return old;
	}
}
