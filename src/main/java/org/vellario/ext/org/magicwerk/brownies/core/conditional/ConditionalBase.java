package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;

/**
 * Base of the conditionals: a list of clauses where the first one which can apply gives the result,
 * and a default result if none applies.
 *
 * @param <T> type of input value
 * @param <U> type of context value
 * @param <R> result type
 */
public abstract class ConditionalBase<T, U, R> implements IConditionalBase<T, U, R> {

	/**
	 * Clause of a conditional: a predicate telling whether the clause applies, and an action.
	 *
	 * @param <T> type of input value
	 * @param <U> type of context value
	 * @param <R> result type
	 */
	public abstract static class ConditionalBaseClause<T, U, R> implements IConditionalBase<T, U, R> {
		/** Predicate telling whether the clause applies */
		Predicate<T> predicate;

		/** Subclasses set the predicate themselves. */
		ConditionalBaseClause() {
		}

		ConditionalBaseClause(Predicate<T> predicate) {
			this.predicate = CheckTools.checkNonNull(predicate);
		}

		/**
		 * Returns the action of this clause, a conditional if the action is one.
		 */
		abstract Object getApplyFunction();

		@Override
		public boolean canApply(T val) {
			// This fails with a NullPointerException if a subclass using the no-argument
			// constructor has not set the predicate.
			return predicate.test(val);
		}

		/**
		 * Formats the clause as "predicate -> action", a nested conditional cond as its type and clauses.
		 */
		static String toString(ConditionalBaseClause<?, ?, ?> clause, ConditionalBase<?, ?, ?> cond) {
			// A nested conditional has no single action, so it is shown as its class name followed
			// by its clauses.
			Object action = (cond != null) ? cond.getClass().getSimpleName() + cond.clauses : clause.getApplyFunction();
			return clause.predicate + " -> " + action;
		}
	}

	/** Clauses: {@link ConditionalBaseClause} or nested conditionals */
	IList<IConditionalBase<T, U, R>> clauses = GapList.create();
	/** Result if no clause applies */
	R defaultResult;
	/** If true, it is an error if no clause applies */
	boolean failOnDefault;

	/**
	 * A conditional applies if one of its clauses applies.
	 */
	@Override
	public boolean canApply(T val) {
		// Clause order does not matter here. For a nested conditional, this tests the predicates
		// of all its clauses.
		for (IConditionalBase<T, U, R> clause : clauses) {
			if (clause.canApply(val)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public R doApply(T val1, U val2) {
		return doApplyDelegate(val1, val2, this);
	}

	/**
	 * Applies the first clause of delegate which can apply, otherwise the default of delegate.
	 * The delegate is this conditional or an evaluation wrapping it.
	 */
	protected R doApplyDelegate(T val1, U val2, ConditionalBase<T, U, R> delegate) {
		// The first clause that can apply wins, and later clauses are not tested. A nested
		// conditional tests its predicates again inside doApply.
		for (IConditionalBase<T, U, R> clause : delegate.clauses) {
			if (clause.canApply(val1)) {
				return clause.doApply(val1, val2);
			}
		}
		// The default is taken from delegate, so a wrapping evaluation can have its own default
		// and failOnDefault.
		return delegate.doApplyDefault(val1);
	}

	/**
	 * Returns the default result if no clause applies.
	 */
	R doApplyDefault(T val) {
		// This is reached only if no clause applied; with failOnDefault it throws instead of
		// returning the default.
		checkAllowDefault();
		return defaultResult;
	}

	/**
	 * Fails if the default must not be used.
	 */
	void checkAllowDefault() {
		if (failOnDefault) {
			// CheckTools.error builds the exception; it is thrown here.
			throw CheckTools.error("No clause applies");
		}
	}
}
