package org.vellario.ext.org.magicwerk.brownies.core.function;

import java.util.function.Predicate;

/**
 * Predicates whose evaluation is recorded.
 */
public class EvalPredicates {

	/**
	 * Predicate recording how it was evaluated.
	 *
	 * @param <T> type of value to test
	 */
	public interface IEvalPredicate<T> extends Predicate<T> {
	}
}
