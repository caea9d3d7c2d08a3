package org.vellario.ext.org.magicwerk.brownies.collections;

import java.util.Collection;

/**
 * The collection type of the library, implemented by its lists and keyed collections.
 *
 * @param <E> type of elements
 */
public interface ICollection<E> extends Collection<E> {
}
