package org.vellario.ext.org.magicwerk.brownies.collections;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * The list type of the library: a {@link List} with additional methods, e.g. to use it as deque or to filter and map
 * its elements.
 *
 * @param <E> type of elements
 */
public interface IList<E> extends List<E>, ICollection<E> {

	/**
	 * Returns a modifiable copy of this list.
	 */
	default IList<E> copy() {
		// The copy is always a plain GapList, so subtypes that carry keys must override this to
		// keep them.
		return GapList.create(this);
	}

	/**
	 * Returns an unmodifiable view of this list.
	 */
	default IList<E> unmodifiableList() {
		// This is a view: later changes to this list are visible through it, and writes through it
		// throw.
		return new GapList.ImmutableList<>(Collections.unmodifiableList(this));
	}

	/**
	 * Returns the first element, throws a NoSuchElementException if the list is empty.
	 */
	default E getFirst() {
		if (isEmpty()) {
			throw new NoSuchElementException();
		}
		return get(0);
	}

	/**
	 * Returns the last element, throws a NoSuchElementException if the list is empty.
	 */
	default E getLast() {
		if (isEmpty()) {
			throw new NoSuchElementException();
		}
		return get(size() - 1);
	}

	/**
	 * Returns the first element or null if the list is empty.
	 */
	default E peek() {
		return isEmpty() ? null : get(0);
	}

	/**
	 * Returns the last element or null if the list is empty.
	 */
	default E peekLast() {
		return isEmpty() ? null : get(size() - 1);
	}

	/**
	 * Inserts the element at the start of the list.
	 */
	default void addFirst(E elem) {
		add(0, elem);
	}

	/**
	 * Appends the element at the end of the list.
	 */
	default void addLast(E elem) {
		add(elem);
	}

	/**
	 * Removes and returns the first element, throws a NoSuchElementException if the list is empty.
	 */
	default E removeFirst() {
		// getFirst runs before the removal so an empty list throws NoSuchElementException rather
		// than an index exception.
		E elem = getFirst();
		remove(0);
		return elem;
	}

	/**
	 * Removes and returns the last element, throws a NoSuchElementException if the list is empty.
	 */
	default E removeLast() {
		E elem = getLast();
		remove(size() - 1);
		return elem;
	}

	/**
	 * Removes and returns the first element or returns null if the list is empty.
	 */
	default E pollFirst() {
		// Null is returned both for an empty list and for a first element that is null.
		return isEmpty() ? null : remove(0);
	}

	/**
	 * Returns a new list with the number of elements starting at the index.
	 */
	default IList<E> getAll(int index, int len) {
		// The range must satisfy index + len <= size(); for example index 2 and len 3 copy
		// elements 2, 3 and 4. The result is a copy, not a view.
		return GapList.create(subList(index, index + len));
	}

	/**
	 * Returns how many elements are equal to the element.
	 */
	default int count(E elem) {
		return Collections.frequency(this, elem);
	}

	/**
	 * Returns an array of the component type with the elements.
	 */
	@SuppressWarnings("unchecked")
	default E[] toArray(Class<E> type) {
		// The array is sized exactly size(), so toArray fills it in place and returns that array.
		return toArray((E[]) Array.newInstance(type, size()));
	}

	/**
	 * Reverses the order of the elements.
	 */
	default void reverse() {
		Collections.reverse(this);
	}

	/**
	 * Removes the number of elements starting at the index.
	 */
	default void remove(int index, int len) {
		// For example index 1 and len 2 remove elements 1 and 2. A len of 0 removes nothing.
		subList(index, index + len).clear();
	}

	/**
	 * Returns the single element of the list, fails if the list does not contain exactly one element.
	 */
	default E getSingle() {
		return ICollectionTools.getSingle(this);
	}

	/**
	 * Returns the single element of the list, or null if the list is empty or contains more than one element.
	 */
	default E getSingleOrNull() {
		// Null is also returned when the single element is null.
		return (size() == 1) ? get(0) : null;
	}

	/**
	 * Returns true if at least one element matches the predicate.
	 */
	default boolean containsIf(Predicate<? super E> predicate) {
		return ICollectionTools.containsIf(this, predicate);
	}

	/**
	 * Returns a new list with the elements which match the predicate.
	 */
	default IList<E> filter(Predicate<? super E> predicate) {
		return ICollectionTools.filter(this, predicate, GapList::new);
	}

	/**
	 * Returns a new list with the elements of the collections the function maps the elements to.
	 */
	default <R> IList<R> flatMap(Function<? super E, ? extends Collection<? extends R>> mapper) {
		// This calls the varargs create with no arguments, which gives an empty list.
		IList<R> list = GapList.create();
		for (E elem : this) {
			list.addAll(mapper.apply(elem));
		}
		return list;
	}

	/**
	 * Adds the element if it is not already contained.
	 *
	 * @return true if the element has been added
	 */
	default boolean addIfAbsent(E elem) {
		// For a GapList, contains is a linear scan, so each call costs O(size).
		if (contains(elem)) {
			return false;
		}
		return add(elem);
	}

	/**
	 * Initializes the list so that it contains the element the specified number of times.
	 */
	default IList<E> initMult(int num, E elem) {
		// The list is cleared first, so it ends up empty even if a negative num makes nCopies
		// throw.
		clear();
		addAll(Collections.nCopies(num, elem));
		return this;
	}
}
