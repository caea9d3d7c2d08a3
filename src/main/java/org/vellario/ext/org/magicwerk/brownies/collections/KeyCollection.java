package org.vellario.ext.org.magicwerk.brownies.collections;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A collection which may count its elements (a multiset). Instances are created with a {@link Builder}.
 *
 * @param <E> type of elements
 */
public class KeyCollection<E> extends KeyList<E> implements ICollection<E> {

	KeyCollection(KeyMaps<E> keyMaps) {
		super(keyMaps);
	}

	/**
	 * Builder for a KeyCollection.
	 */
	public static class Builder<E> {

		final KeyMaps<E> keyMaps = new KeyMaps<>();

		/**
		 * Sets whether the number of occurrences of each element is kept.
		 */
		public Builder<E> withElemCount(boolean elemCount) {
			// Element counts make KeyMaps create its elems map, which contains and getDistinct
			// use.
			keyMaps.elemCount = elemCount;
			return this;
		}

		/**
		 * Creates the collection.
		 */
		public KeyCollection<E> build() {
			return new KeyCollection<>(keyMaps);
		}
	}

	/**
	 * Returns the distinct elements.
	 */
	public Set<E> getDistinct() {
		// With counts the result is a live, unordered view of the map's key set. Without counts it
		// is a snapshot of the list in list order, without duplicates.
		return Collections.unmodifiableSet(keyMaps.elems != null ? keyMaps.elems.keySet() : new LinkedHashSet<>(list));
	}
}
