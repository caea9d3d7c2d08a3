package org.vellario.ext.org.magicwerk.brownies.collections;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * A set whose elements can be found by a key; it iterates in the order elements were added. Instances are created
 * with a {@link Builder}.
 *
 * @param <E> type of elements
 * @param <K1> type of key 1
 */
public class Key1Set<E, K1> extends AbstractSet<E> implements ICollection<E> {

	/**
	 * The set holds membership and iteration order, while keyMaps indexes the same elements. Every
	 * change must update both.
	 */
	final LinkedHashSet<E> set = new LinkedHashSet<>();
	final KeyMaps<E> keyMaps;

	Key1Set(KeyMaps<E> keyMaps) {
		this.keyMaps = keyMaps.init();
	}

	/**
	 * Builder for a Key1Set.
	 */
	public static class Builder<E, K1> {

		final KeyMaps<E> keyMaps = new KeyMaps<>();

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
		 * Creates the set.
		 */
		public Key1Set<E, K1> build() {
			return new Key1Set<>(keyMaps);
		}
	}

	/**
	 * Returns a new empty set with the same keys.
	 */
	Key1Set<E, K1> create() {
		// The new set has the same key definitions with fresh empty maps, so results of filter and
		// getAllByKey keep the keys.
		return new Key1Set<>(keyMaps.copyConfig());
	}

	/**
	 * Returns the first element added with the key, null if there is none.
	 */
	public E getByKey1(K1 key) {
		return keyMaps.get(0, key);
	}

	/**
	 * Returns all elements with the key.
	 */
	public Key1Set<E, K1> getAllByKey1(K1 key) {
		return getAllByKey(0, key);
	}

	Key1Set<E, K1> getAllByKey(int index, Object key) {
		Key1Set<E, K1> result = create();
		// addAll goes through add, so every element is checked again.
		result.addAll(keyMaps.getAll(index, key));
		return result;
	}

	/**
	 * Returns a new set with the same keys and the elements which match the predicate.
	 */
	public Key1Set<E, K1> filter(Predicate<? super E> predicate) {
		return ICollectionTools.filter(this, predicate, this::create);
	}

	/**
	 * Adds the element, replacing the element with the same key 1 if there is one.
	 *
	 * @return the replaced element, null if there was none
	 */
	public E put(E elem) {
		return putByKey(0, elem);
	}

	E putByKey(int index, E elem) {
		E old = keyMaps.get(index, keyMaps.getKey(index, elem));
		if (old != null) {
			// The old element is removed first so that the primary key check in add does not
			// reject the new element with the same key.
			remove(old);
		}
		add(elem);
		return old;
	}

	/**
	 * Adds the element unless it, or another element with the same primary key, is already contained.
	 */
	@Override
	public boolean add(E elem) {
		// An equal element or an existing primary key returns false here instead of failing in
		// checkAdd.
		if (set.contains(elem) || (keyMaps.keyDef(0).primary && keyMaps.containsKey(0, keyMaps.getKey(0, elem)))) {
			return false;
		}
		// checkAdd runs before any change, so a rejected element leaves both the set and the maps
		// unchanged.
		keyMaps.checkAdd(elem);
		set.add(elem);
		keyMaps.add(elem);
		return true;
	}

	@Override
	public boolean remove(Object o) {
		// The maps are touched only if the element was actually in the set.
		if (!set.remove(o)) {
			return false;
		}
		@SuppressWarnings("unchecked")
		E elem = (E) o;
		keyMaps.remove(elem);
		return true;
	}

	@Override
	public boolean contains(Object o) {
		return set.contains(o);
	}

	@Override
	public void clear() {
		set.clear();
		keyMaps.clear();
	}

	@Override
	public int size() {
		return set.size();
	}

	@Override
	public Iterator<E> iterator() {
		Iterator<E> iter = set.iterator();
		return new Iterator<E>() {
			// The element last returned by next is kept so that remove can drop it from the maps.
			E last;

			@Override
			public boolean hasNext() {
				return iter.hasNext();
			}

			@Override
			public E next() {
				last = iter.next();
				return last;
			}

			@Override
			public void remove() {
				// iter.remove comes first: it throws IllegalStateException when next was not
				// called, before keyMaps is changed.
				iter.remove();
				keyMaps.remove(last);
			}
		};
	}
}
