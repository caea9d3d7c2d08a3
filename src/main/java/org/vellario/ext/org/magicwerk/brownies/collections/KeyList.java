package org.vellario.ext.org.magicwerk.brownies.collections;

import java.util.AbstractList;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;
import java.util.Set;
import java.util.function.Predicate;

/**
 * A list which can keep its elements unique (element set) or count them, and which is the base of the lists with
 * keys. Instances are created with a {@link Builder}.
 *
 * @param <E> type of elements
 */
public class KeyList<E> extends AbstractList<E> implements IList<E>, RandomAccess {

	/**
	 * The list holds order and the key maps index the same elements, so every change must update
	 * both.
	 */
	final List<E> list = new ArrayList<>();
	KeyMaps<E> keyMaps;

	/**
	 * Creates a list for a subclass, which configures it with {@link #getBuilder()}.
	 */
	protected KeyList() {
		// Maps are not created here; they are created only when the subclass calls
		// getBuilder().build(), which runs init.
		this.keyMaps = new KeyMaps<>();
	}

	KeyList(KeyMaps<E> keyMaps) {
		this.keyMaps = keyMaps.init();
	}

	/**
	 * Returns a builder which configures this list, for use in the constructor of a subclass.
	 */
	protected Builder<E> getBuilder() {
		return new Builder<>(this);
	}

	/**
	 * Builder for a KeyList.
	 */
	public static class Builder<E> {

		final KeyList<E> target;
		final KeyMaps<E> keyMaps;

		/**
		 * Creates a builder for a new list.
		 */
		public Builder() {
			this(null);
		}

		Builder(KeyList<E> target) {
			this.target = target;
			// With a target, the builder edits the target's own KeyMaps.
			this.keyMaps = target != null ? target.keyMaps : new KeyMaps<>();
		}

		/**
		 * Each element may be contained only once: adding it again fails.
		 */
		public Builder<E> withElemSet() {
			keyMaps.elemSet = true;
			return this;
		}

		/**
		 * Elements are unique and not null: adding null or an element again fails.
		 */
		public Builder<E> withPrimaryElem() {
			keyMaps.elemSet = true;
			keyMaps.elemNonNull = true;
			return this;
		}

		/**
		 * Adding an element for which the constraint does not hold fails.
		 */
		public Builder<E> withConstraint(Predicate<? super E> constraint) {
			keyMaps.constraint = constraint;
			return this;
		}

		/**
		 * Creates the list, or configures the list of the subclass calling {@link KeyList#getBuilder()}.
		 */
		public KeyList<E> build() {
			if (target != null) {
				// Only the target needs init here, because the constructor of a new list runs init
				// itself.
				keyMaps.init();
				return target;
			}
			return new KeyList<>(keyMaps);
		}
	}

	static <L extends KeyList<E>, E> L fill(L list, Collection<? extends E> content) {
		if (content != null) {
			list.addAll(content);
		}
		return list;
	}

	/**
	 * Returns a read-only set view of the elements.
	 */
	public Set<E> asSet() {
		return new AbstractSet<E>() {
			@Override
			public Iterator<E> iterator() {
				// The iterator is unmodifiable so that its remove cannot change the list without
				// updating keyMaps.
				return Collections.unmodifiableList(list).iterator();
			}

			@Override
			public int size() {
				return list.size();
			}

			@Override
			public boolean contains(Object o) {
				// This delegates so that the elems map is used for lookups when it exists.
				return KeyList.this.contains(o);
			}
		};
	}

	/**
	 * Adds the element at the index; all additions go through this method.
	 *
	 * @param index	index, -1 to append (or to add at the position of the key if the list is sorted)
	 * @return		true if the element was added
	 */
	protected boolean doAdd(int index, E elem) {
		// The checks run before list.add, so a rejected element leaves both the list and the maps
		// unchanged.
		keyMaps.checkAdd(elem);
		list.add(index == -1 ? list.size() : index, elem);
		keyMaps.add(elem);
		// modCount lets the AbstractList iterators detect concurrent structural changes.
		modCount++;
		return true;
	}

	@Override
	public boolean add(E elem) {
		return doAdd(-1, elem);
	}

	@Override
	public void add(int index, E elem) {
		// The bounds are checked here because doAdd treats -1 as "append". Without this check,
		// add(-1, e) would append instead of failing.
		if (index < 0 || index > list.size()) {
			throw new IndexOutOfBoundsException("Index: " + index);
		}
		doAdd(index, elem);
	}

	@Override
	public E get(int index) {
		return list.get(index);
	}

	@Override
	public int size() {
		return list.size();
	}

	@Override
	public boolean contains(Object o) {
		// With an element set or counts the lookup is hashed; otherwise it is a linear scan.
		return keyMaps.elems != null ? keyMaps.contains(o) : list.contains(o);
	}

	@Override
	public E set(int index, E elem) {
		E old = list.get(index);
		// The old element leaves the maps before the check, so replacing an element with itself,
		// or with one that has the same primary key, is not rejected as a duplicate.
		keyMaps.remove(old);
		try {
			keyMaps.checkAdd(elem);
		} catch (RuntimeException e) {
			// The old element is restored on failure so that the maps match the unchanged list.
			keyMaps.add(old);
			throw e;
		}
		// set is not a structural change, so modCount stays the same.
		list.set(index, elem);
		keyMaps.add(elem);
		return old;
	}

	@Override
	public E remove(int index) {
		// The list removes first, so a bad index throws before the maps change.
		E old = list.remove(index);
		keyMaps.remove(old);
		modCount++;
		return old;
	}

	@Override
	public void clear() {
		list.clear();
		keyMaps.clear();
		modCount++;
	}
}
