package org.vellario.ext.org.magicwerk.brownies.collections;

import java.util.function.Function;

/**
 * A set whose elements can be found by two keys. Instances are created with a {@link Builder}.
 *
 * @param <E> type of elements
 * @param <K1> type of key 1
 * @param <K2> type of key 2
 */
public class Key2Set<E, K1, K2> extends Key1Set<E, K1> {

	/**
	 * Key 2 is stored at index 1 of the key definitions.
	 */
	Key2Set(KeyMaps<E> keyMaps) {
		super(keyMaps);
	}

	/**
	 * Builder for a Key2Set.
	 */
	public static class Builder<E, K1, K2> {

		final KeyMaps<E> keyMaps = new KeyMaps<>();

		/**
		 * Defines key 1, which may be null and need not be unique.
		 */
		public Builder<E, K1, K2> withKey1Map(Function<? super E, K1> mapper) {
			keyMaps.setKey(0, mapper, false);
			return this;
		}

		/**
		 * Defines key 1 as primary key, which must be unique and not null.
		 */
		public Builder<E, K1, K2> withPrimaryKey1Map(Function<? super E, K1> mapper) {
			keyMaps.setKey(0, mapper, true);
			return this;
		}

		/**
		 * Defines key 2, which may be null and need not be unique.
		 */
		public Builder<E, K1, K2> withKey2Map(Function<? super E, K2> mapper) {
			keyMaps.setKey(1, mapper, false);
			return this;
		}

		/**
		 * Creates the set.
		 */
		public Key2Set<E, K1, K2> build() {
			return new Key2Set<>(keyMaps);
		}
	}

	@Override
	Key2Set<E, K1, K2> create() {
		// Returning Key2Set here is what makes the casts in getAllByKey1 and getAllByKey2 hold.
		return new Key2Set<>(keyMaps.copyConfig());
	}

	@Override
	public Key2Set<E, K1, K2> getAllByKey1(K1 key) {
		return (Key2Set<E, K1, K2>) super.getAllByKey1(key);
	}

	/**
	 * Returns all elements with the key.
	 */
	public Key2Set<E, K1, K2> getAllByKey2(K2 key) {
		return (Key2Set<E, K1, K2>) getAllByKey(1, key);
	}

	/**
	 * Replaces the element with the same key 2 by the element, or adds it if there is none.
	 *
	 * @return the replaced element, null if the element was added
	 */
	public E putByKey2(E elem) {
		// The replaced element is removed from the maps of both keys, not just key 2.
		return putByKey(1, elem);
	}
}
