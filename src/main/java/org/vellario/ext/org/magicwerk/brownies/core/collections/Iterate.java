package org.vellario.ext.org.magicwerk.brownies.core.collections;

import java.util.Arrays;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.vellario.ext.org.magicwerk.brownies.core.ArrayTools;

/**
 * Something to iterate over, which can also be streamed.
 *
 * @param <T> type of elements
 */
public interface Iterate<T> extends Iterable<T> {

	/**
	 * Returns a sequential stream over the elements.
	 */
	default Stream<T> stream() {
		// The default spliterator of Iterable reports no size, and false keeps the stream
		// sequential.
		return StreamSupport.stream(spliterator(), false);
	}

	/**
	 * Iterates over the elements of an iterable.
	 */
	static <T> Iterate<T> of(Iterable<T> iterable) {
		// Each iteration asks the iterable for a new iterator, so later changes to the iterable
		// show up.
		return iterable::iterator;
	}

	/**
	 * Iterates over the specified elements.
	 */
	@SafeVarargs
	static <T> Iterate<T> of(T... elems) {
		// Arrays.asList is backed by the array, so later changes to the array show up in later
		// iterations.
		return of(Arrays.asList(elems));
	}

	/**
	 * Iterates over the elements of an array of objects or primitives.
	 */
	static Iterate<Object> ofArray(Object array) {
		return of(ArrayTools.toList(array));
	}
}
