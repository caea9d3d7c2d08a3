package org.vellario.ext.org.magicwerk.brownies.collections;

import java.util.Collection;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The collection type of the library, implemented by its lists and keyed collections.
 *
 * @param <E> type of elements
 */
public interface ICollection<E> extends Collection<E> {

	/**
	 * Returns the first element which matches the predicate, null if there is none.
	 */
	default E getIf(Predicate<? super E> predicate) {
		// A null result is ambiguous: it means either that no element matched or that the first
		// match was null.
		for (E elem : this) {
			if (predicate.test(elem)) {
				return elem;
			}
		}
		return null;
	}

	/**
	 * Returns a new list with the elements mapped by the function.
	 */
	default <R> IList<R> map(Function<? super E, ? extends R> mapper) {
		// The result is a new modifiable GapList, independent of this collection.
		return ICollectionTools.map(this, mapper, GapList::new);
	}

	/**
	 * Returns a new list with the elements which match the predicate, mapped by the function.
	 */
	default <R> IList<R> filterMap(Predicate<? super E> predicate, Function<? super E, ? extends R> mapper) {
		return ICollectionTools.filterMap(this, predicate, mapper, GapList::new);
	}
}
