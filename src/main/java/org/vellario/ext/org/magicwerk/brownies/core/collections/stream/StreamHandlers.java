/*
 * Defines stream handlers that each take at most a few values from a StreamData per handle call
 * and write what should continue. A value that is read but not written is dropped. Remove drops
 * matching values, change replaces them, split expands each matching value into a list, and apply
 * or join replace a run of consecutive values that match a predicate list with the joiner's
 * result. The static methods build these handlers.
 */
package org.vellario.ext.org.magicwerk.brownies.core.collections.stream;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.function.Predicates;

/** Various stream handlers.
 *
 * 
 * 
 */
public class StreamHandlers {

	public static class RemoveHandler<T> implements StreamHandler<T>
	{
		Predicate<T> predicate;
		
		public RemoveHandler(Predicate<T> predicate)
		{
			this.predicate = predicate;
		}
		
		@Override
		public void handle(StreamData<T> stream) {
			// Each call reads at most one value; when none is available it does nothing.
			Optional<T> opt = stream.read();
			if (opt.isPresent())
			{
				T val = opt.get();
				// Matching values are dropped, values that do not match are written.
				if (!predicate.test(val))
					stream.write(val);
			}
		}
	}

	public static class ChangeHandler<T> implements StreamHandler<T>
	{
		Predicate<T> predicate;
		UnaryOperator<T> operator;
		
		public ChangeHandler(Predicate<T> predicate, UnaryOperator<T> operator)
		{
			this.predicate = predicate;
			this.operator = operator;
		}
	
		@Override
		public void handle(StreamData<T> stream) {
			Optional<T> opt = stream.read();
			if (opt.isPresent())
			{
				T val = opt.get();
				if (predicate.test(val))
				{
					// Only matching values are transformed; both cases write exactly one value.
					val = operator.apply(val);
				}
				stream.write(val);
			}
		}
	}

	public static class SplitHandler<T> implements StreamHandler<T>
	{
		Predicate<T> predicate;
		Function<T, List<T>> splitter;


		public SplitHandler(Predicate<T> predicate, Function<T, List<T>> splitter)
		{
			this.predicate = predicate;
			this.splitter = splitter;
		}
		
		@Override
		public void handle(StreamData<T> stream) {
			Optional<T> opt = stream.read();
			if (opt.isPresent())
			{
				T val = opt.get();
				if (!predicate.test(val))
				{
					stream.write(val);
				}
				else 
				{
					// Each element of the returned list is written in order; an empty list drops
					// the value.
					List<T> vals = splitter.apply(val);
					for (T v: vals)
					{
						stream.write(v);
					}
				}
			}
		}
	
	}

	public static class ApplyHandler<T> implements StreamHandler<T>
	{
		List<Predicate<T>> predicates;
		Function<List<T>, List<T>> joiner;
		
		public ApplyHandler(List<Predicate<T>> predicates, Function<List<T>, List<T>> joiner)
		{
			this.predicates = predicates;
			this.joiner = joiner;
		}

		@Override
		public void handle(StreamData<T> stream) {
			// Reads one value per predicate in list order and stops at the first failure or when
			// no value is left.
			IList<T> vals = GapList.create();
			boolean match = true;
			for (Predicate<T> predicate: predicates)
			{
				Optional<T> opt = stream.read();
				if (!opt.isPresent())
				{
					match = false;
					break;
				}
				
				T val = opt.get();
				vals.add(val);
				// The failing value has already been added to vals, so it is written back out with
				// the others.
				if (!predicate.test(val))
				{
					match = false;
					break;
				}
			}

			if (!match)
			{
				// On failure the values read are written unchanged in read order rather than
				// unread. Example: with [isA, isB] and input A,C, A passes, C fails, and A,C are
				// written; C is not tested against isA in this call.
				for (T v: vals)
					stream.write(v);
			}
			else
			{
				// The joiner receives exactly one value per predicate.
				List<T> newVals = joiner.apply(vals);
				for (T v: newVals)
				{
					stream.write(v);
				}
			}
		}
	}
	
	//
	// Utility methods
	//
	
	public static <T> StreamHandler<T> remove(Predicate<T> predicate) {
		return new RemoveHandler<T>(predicate);
	}

	public static <T> StreamHandler<T> change(UnaryOperator<T> operator) {
		// Every value matches, so the operator is applied to all values.
		return new ChangeHandler<T>(Predicates.allow(), operator);
	}

	public static <T> StreamHandler<T> change(Predicate<T> predicate, UnaryOperator<T> operator) {
		return new ChangeHandler<T>(predicate, operator);
	}

	public static <T> StreamHandler<T> split(Predicate<T> predicate, Function<T, List<T>> splitter) {
		return new SplitHandler<T>(predicate, splitter);
	}

	public static <T> StreamHandler<T> join(List<Predicate<T>> predicates, Function<List<T>, T> joiner) {
		// Wraps the single joined value in a one-element list, so a full match becomes one value.
		Function<List<T>, List<T>> applier = (list) -> {
			T val = joiner.apply(list);
			return GapList.create(val);
		};
		return new ApplyHandler<T>(predicates, applier);
	}

	public static <T> StreamHandler<T> apply(List<Predicate<T>> predicates, Function<List<T>, List<T>> applier) {
		return new ApplyHandler<T>(predicates, applier);
	}
	
}
