package org.vellario.ext.org.magicwerk.brownies.core.conditional;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;

/**
 * Conditional consumer: the first matching clause consumes the value.
 * doApply returns true if a clause applied, otherwise the default result false.
 *
 * @param <T> type of value to consume
 * @param <U> type of context value
 */
public class ConditionalConsumer<T, U> extends ConditionalBase<T, U, Boolean> implements IConditionalConsumer<T, U> {

	/**
	 * Clause consuming a value if its predicate matches.
	 *
	 * @param <T> type of value to consume
	 * @param <U> type of context value
	 */
	public static class ConditionalConsumerClause<T, U> extends ConditionalBaseClause<T, U, Boolean> implements IConditionalConsumer<T, U> {
		Consumer<T> consumer;

		public ConditionalConsumerClause(Predicate<T> predicate, Consumer<T> consumer) {
			super(predicate);
			this.consumer = CheckTools.checkNonNull(consumer);
		}

		@Override
		Object getApplyFunction() {
			return consumer;
		}

		@Override
		public void accept(T val, U val2) {
			// The Boolean result is discarded.
			doApply(val, val2);
		}

		/**
		 * The context value is not passed to the consumer.
		 */
		@Override
		public Boolean doApply(T val, U val2) {
			// Calling doApply or accept on a clause directly skips its predicate; the conditional
			// tests it through canApply first.
			consumer.accept(val);
			// true tells the caller a clause applied, unlike the default false.
			return true;
		}

		@Override
		public String toString() {
			return toString(this, null);
		}
	}

	/** Creates a consumer without clauses, whose default result is false. */
	public ConditionalConsumer() {
		// false is what doApply returns if no clause applies.
		this.defaultResult = false;
	}

	/**
	 * Adds a clause which consumes the value with the consumer if the predicate matches.
	 */
	public ConditionalConsumer<T, U> add(Predicate<T> predicate, Consumer<T> consumer) {
		// Clauses are tested in the order added, so the first added matching clause wins.
		clauses.add(new ConditionalConsumerClause<>(predicate, consumer));
		return this;
	}

	@Override
	public void accept(T val, U val2) {
		// The result is discarded; with failOnDefault set, a value that no clause matches still
		// throws.
		doApply(val, val2);
	}
}
