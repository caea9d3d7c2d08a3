package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import org.vellario.ext.org.magicwerk.brownies.core.collections.Iterate;
import org.vellario.ext.org.magicwerk.brownies.core.function.Predicates;

/**
 * Builders for ConditionalPredicate instances.
 */
public class ConditionalPredicateTools<T> {

    /**
     * Returns a predicate to match any of the values specified by 'values'.
     *
     * @param <T> type of values to compare
     * @param values values to match
     * @return predicate for specified values to match
     */
    public static <T> ConditionalPredicate<T> oneOf(Iterate<T> values) {
        // The default result is false, so each added clause yields true on a match and other
        // values yield false. Empty values give a predicate that rejects everything.
        ConditionalPredicate<T> cp = new ConditionalPredicate<T>();
        for (T value : values) {
            cp.add(Predicates.is(value));
        }
        return cp;
    }

}
