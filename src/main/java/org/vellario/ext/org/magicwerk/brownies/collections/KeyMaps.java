package org.vellario.ext.org.magicwerk.brownies.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;

/**
 * Configuration and maps of the keyed collections: each key map maps an element to a key, the elements are found by
 * key. A primary key is unique and not null. With an element set, each element is contained at most once; with an
 * element count, the number of occurrences of each element is kept. A constraint must hold for each added element.
 *
 * @param <E> type of elements
 */
class KeyMaps<E> {

	/** Definition of a key */
	static class KeyDef<E> {
		final Function<? super E, ?> mapper;
		final boolean primary;
		boolean sort;
		/**
		 * Maps each key to its elements in add order. The map is null until init runs.
		 */
		Map<Object, List<E>> map;

		KeyDef(Function<? super E, ?> mapper, boolean primary) {
			this.mapper = mapper;
			this.primary = primary;
		}
	}

	/** Key definitions, index 0 for key 1 */
	final List<KeyDef<E>> keys = new ArrayList<>();
	boolean elemSet;
	boolean elemNonNull;
	boolean elemCount;
	Predicate<? super E> constraint;
	/** Number of occurrences of each element if elemSet or elemCount is set */
	Map<E, Integer> elems;

	/**
	 * Defines the key with the index (0 for key 1).
	 */
	void setKey(int index, Function<? super E, ?> mapper, boolean primary) {
		// The list is padded with nulls so that keys can be defined in any order, for example key
		// 2 before key 1. Null entries are skipped everywhere.
		while (keys.size() <= index) {
			keys.add(null);
		}
		KeyDef<E> kd = new KeyDef<>(mapper, primary);
		if (keys.get(index) != null) {
			// The existing sort flag is kept so that a setSort made before setKey survives.
			kd.sort = keys.get(index).sort;
		}
		keys.set(index, kd);
	}

	/**
	 * Sets whether the key with the index is sorted, so its keys are returned in order. The key map may be defined
	 * before or after.
	 */
	void setSort(int index, boolean sort) {
		if (index >= keys.size() || keys.get(index) == null) {
			// This creates a placeholder with a null mapper; keyDef rejects it until a mapper is
			// set.
			setKey(index, null, false);
		}
		keys.get(index).sort = sort;
	}

	/**
	 * Creates the maps, called once the configuration is complete.
	 */
	KeyMaps<E> init() {
		for (KeyDef<E> kd : keys) {
			if (kd != null) {
				// A sorted key uses a TreeMap with natural ordering, so its keys must be
				// Comparable and not null. Otherwise keys keep first-add order.
				kd.map = kd.sort ? new TreeMap<>() : new LinkedHashMap<>();
			}
		}
		if (elemSet || elemCount) {
			// init creates new maps, so calling it again drops everything indexed so far.
			elems = new HashMap<>();
		}
		return this;
	}

	/**
	 * Fails if the element cannot be added because of a primary key or the element set.
	 */
	void checkAdd(E elem) {
		// All checks run before any map changes, so a failing check leaves the maps untouched.
		if (elemNonNull) {
			CheckTools.check(elem != null, "Element is null");
		}
		if (constraint != null) {
			CheckTools.check(constraint.test(elem), "Constraint violated: {}", elem);
		}
		if (elemSet) {
			// elems is non-null here because init creates it whenever elemSet is set.
			CheckTools.check(!elems.containsKey(elem), "Element already contained: {}", elem);
		}
		for (KeyDef<E> kd : keys) {
			if (kd != null && kd.primary) {
				Object key = kd.mapper.apply(elem);
				// Only primary keys are checked. Other keys may be null or repeated.
				CheckTools.check(key != null, "Primary key is null: {}", elem);
				CheckTools.check(!kd.map.containsKey(key), "Primary key already contained: {}", key);
			}
		}
	}

	/**
	 * Adds the element to the maps, after {@link #checkAdd}.
	 */
	void add(E elem) {
		if (elems != null) {
			// The first add stores 1, and each later add increments the count.
			elems.merge(elem, 1, Integer::sum);
		}
		for (KeyDef<E> kd : keys) {
			if (kd != null) {
				kd.map.computeIfAbsent(kd.mapper.apply(elem), k -> new ArrayList<>(1)).add(elem);
			}
		}
	}

	/**
	 * Removes the element from the maps.
	 */
	void remove(E elem) {
		if (elems != null) {
			// Returning null removes the entry, so counts go 2 to 1 and 1 to removed, never to 0.
			elems.computeIfPresent(elem, (e, n) -> n > 1 ? n - 1 : null);
		}
		for (KeyDef<E> kd : keys) {
			if (kd != null) {
				// The key is recomputed, so an element's key must not change while it is
				// contained. Otherwise its entry is not found and stays in the map.
				Object key = kd.mapper.apply(elem);
				List<E> list = kd.map.get(key);
				if (list != null) {
					// Only the first equal element is removed from the list.
					list.remove(elem);
					if (list.isEmpty()) {
						// Empty lists are dropped, so containsKey and getDistinctKeys see only
						// keys that have elements.
						kd.map.remove(key);
					}
				}
			}
		}
	}

	/**
	 * Removes all elements from the maps.
	 */
	void clear() {
		if (elems != null) {
			elems.clear();
		}
		for (KeyDef<E> kd : keys) {
			if (kd != null) {
				kd.map.clear();
			}
		}
	}

	/**
	 * Returns true if the element is contained, only available with element set or count.
	 */
	boolean contains(Object elem) {
		// elems is null without elemSet or elemCount, so callers check it first, as
		// KeyList.contains does.
		return elems.containsKey(elem);
	}

	/**
	 * Returns the elements with the key, in the order they were added.
	 */
	List<E> getAll(int index, Object key) {
		List<E> list = keyDef(index).map.get(key);
		// A found list is the one held in the map, so callers copy it before changing the
		// collection.
		return list != null ? list : List.of();
	}

	/**
	 * Returns the first element with the key or null.
	 */
	E get(int index, Object key) {
		List<E> list = keyDef(index).map.get(key);
		// Lists in the map are never empty, because remove drops them, so get(0) always finds an
		// element.
		return list != null ? list.get(0) : null;
	}

	/**
	 * Returns true if an element with the key is contained.
	 */
	boolean containsKey(int index, Object key) {
		return keyDef(index).map.containsKey(key);
	}

	/**
	 * Returns the distinct keys, sorted for a sorted key, else in the order they were added.
	 */
	@SuppressWarnings("unchecked")
	<K> Set<K> getDistinctKeys(int index) {
		// The keys are copied, so the returned set does not follow later changes.
		return new LinkedHashSet<>((Collection<K>) keyDef(index).map.keySet());
	}

	/**
	 * Returns the key of the element.
	 */
	@SuppressWarnings("unchecked")
	<K> K getKey(int index, E elem) {
		return (K) keyDef(index).mapper.apply(elem);
	}

	/**
	 * Returns a comparator of elements by the key with the index.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	Comparator<E> comparator(int index) {
		Function<? super E, ?> mapper = keyDef(index).mapper;
		// This compares keys, not elements. The keys must be Comparable, and a null key of e1
		// throws NullPointerException.
		return (e1, e2) -> ((Comparable) mapper.apply(e1)).compareTo(mapper.apply(e2));
	}

	/**
	 * Returns a copy of the configuration without elements.
	 */
	KeyMaps<E> copyConfig() {
		KeyMaps<E> km = new KeyMaps<>();
		for (int i = 0; i < keys.size(); i++) {
			KeyDef<E> kd = keys.get(i);
			if (kd != null) {
				// Only the definitions are copied, not the elements. The mapper and constraint
				// objects are shared.
				km.setKey(i, kd.mapper, kd.primary);
				km.setSort(i, kd.sort);
			}
		}
		km.elemSet = elemSet;
		km.elemNonNull = elemNonNull;
		km.elemCount = elemCount;
		km.constraint = constraint;
		return km.init();
	}

	KeyDef<E> keyDef(int index) {
		KeyDef<E> kd = index < keys.size() ? keys.get(index) : null;
		// The message numbers keys from 1, so index 0 is reported as key 1. A null mapper rejects
		// the placeholder made by setSort.
		CheckTools.check(kd != null && kd.mapper != null, "No key map defined for key {}", index + 1);
		return kd;
	}
}
