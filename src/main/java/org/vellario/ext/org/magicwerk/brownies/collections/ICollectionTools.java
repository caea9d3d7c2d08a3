package org.vellario.ext.org.magicwerk.brownies.collections;

import java.util.Collection;
import java.util.Iterator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;

/**
 * Tool methods operating on collections.
 */
public class ICollectionTools {

	/**
	 * Returns the single element of the collection, fails if it does not contain exactly one element.
	 */
	public static <E> E getSingle(Collection<E> coll) {
		// The size is checked before the iterator is used, so an empty collection fails here with
		// the count in the message.
		CheckTools.check(coll.size() == 1, "Collection must contain exactly one element: {}", coll.size());
		return coll.iterator().next();
	}

	/**
	 * Returns the first element of the collection or null if it is empty.
	 */
	public static <E> E getFirstOrNull(Collection<E> coll) {
		Iterator<E> iter = coll.iterator();
		// Null is also returned when the first element itself is null.
		return iter.hasNext() ? iter.next() : null;
	}

	/**
	 * Returns true if at least one element matches the predicate.
	 */
	public static <E> boolean containsIf(Collection<E> coll, Predicate<? super E> predicate) {
		for (E elem : coll) {
			if (predicate.test(elem)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds the elements which match the predicate to a collection created by the factory.
	 */
	public static <E, C extends Collection<E>> C filter(Collection<E> coll, Predicate<? super E> predicate, Supplier<C> factory) {
		// The factory is called exactly once, even for empty input, so the result is always a
		// fresh collection.
		C result = factory.get();
		for (E elem : coll) {
			if (predicate.test(elem)) {
				result.add(elem);
			}
		}
		return result;
	}

	/**
	 * Adds the elements mapped by the function to a collection created by the factory.
	 */
	public static <E, R, C extends Collection<R>> C map(Collection<E> coll, Function<? super E, ? extends R> mapper, Supplier<C> factory) {
		C result = factory.get();
		for (E elem : coll) {
			// The mapper runs once per element. Null results are added as they are if the target
			// collection accepts them.
			result.add(mapper.apply(elem));
		}
		return result;
	}

	/**
	 * Maps the elements which match the predicate and adds them to a collection created by the factory.
	 */
	public static <E, R, C extends Collection<R>> C filterMap(Collection<E> coll, Predicate<? super E> predicate,
			Function<? super E, ? extends R> mapper, Supplier<C> factory) {
		// The mapper runs only for elements that pass the predicate.
		C result = factory.get();
		for (E elem : coll) {
			if (predicate.test(elem)) {
				result.add(mapper.apply(elem));
			}
		}
		return result;
	}

	/**
	 * Maps the elements and returns those mapped values which match the predicate.
	 */
	public static <E, R> IList<R> mapFilter(Collection<E> coll, Function<? super E, ? extends R> mapper, Predicate<? super R> predicate) {
		return mapFilter(coll, mapper, predicate, GapList::new);
	}

	/**
	 * Maps the elements and adds those mapped values which match the predicate to a collection created by the factory.
	 */
	public static <E, R, C extends Collection<R>> C mapFilter(Collection<E> coll, Function<? super E, ? extends R> mapper,
			Predicate<? super R> predicate, Supplier<C> factory) {
		C result = factory.get();
		for (E elem : coll) {
			// Unlike filterMap, the predicate tests the mapped value, so the mapper runs for every
			// element.
			R val = mapper.apply(elem);
			if (predicate.test(val)) {
				result.add(val);
			}
		}
		return result;
	}
}
