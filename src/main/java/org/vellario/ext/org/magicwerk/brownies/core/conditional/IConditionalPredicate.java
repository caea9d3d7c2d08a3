/*
 * Conditional predicate usable wherever a standard Predicate is expected.
 */
package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import java.util.function.Predicate;

public interface IConditionalPredicate<T> extends IConditionalBase<T, T, Boolean>, Predicate<T> {
}
