/*
 * Rewrites a stream of pipe entries through handlers that each drain their pipe in one call,
 * reading entries until read() returns null and writing forward only what should continue. Entries
 * that carry no value are handled apart from value entries: most handlers forward them unchanged.
 * The value handlers drop values (select, remove), copy them out to a collection (teeing), replace
 * them (change), expand them (split), or replace runs of consecutive matches (apply, join). The
 * static factories at the end build these handlers with default predicates filled in.
 */
package org.vellario.ext.org.magicwerk.brownies.core.collections.stream;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.function.Predicates;

/** Various pipe handlers.
 *
 */
public class PipeHandlers {


// BASIC

public static abstract class PipeValueHandler<T> implements PipeHandler<T>
{
	/**
	 * Called only for entries that carry a value; handle reads entries without a value but neither
	 * passes them here nor writes them.
	 */
	public abstract void handleValue(PipeData<T> pipe, T value);

	@Override public void handle(PipeData<T> pipe)
	{
		while (true)
		{
			PipeEntry<T> entry = pipe.read();
			if (entry == null)
				break;

			if (entry.hasValue())
				handleValue(pipe, entry.getValue());
		}
	}
}

public static abstract class PipeEntryHandler<T> implements PipeHandler<T>
{
	/**
	 * Receives every entry, with or without a value, and alone decides what is written for it.
	 */
	public abstract void handleEntry(PipeData<T> pipe, PipeEntry<T> entry);

	@Override public void handle(PipeData<T> pipe)
	{
		while (true)
		{
			PipeEntry<T> entry = pipe.read();
			if (entry == null)
				break;

			handleEntry(pipe, entry);
		}
	}
}

// COMPOUND

public static class SelectHandler<T> implements PipeHandler<T>
{
	/**
	 * Copying starts at the first value that matches beginPredicate and stops at the next value
	 * that matches endPredicate; the include flags decide whether those two boundary values are
	 * written.
	 */
	Predicate<T> beginPredicate;
	boolean beginInclude;
	Predicate<T> endPredicate;
	boolean endInclude;

	public SelectHandler(Predicate<T> beginPredicate, boolean beginInclude, Predicate<T> endPredicate, boolean endInclude)
	{
		this.beginPredicate = beginPredicate;
		this.beginInclude = beginInclude;
		this.endPredicate = endPredicate;
		this.endInclude = endInclude;
	}

	@Override public void handle(PipeData<T> pipe)
	{
		// Local, so every handle call starts outside the selection again.
		boolean copy = false;
		while (true)
		{
			PipeEntry<T> entry = pipe.read();
			if (entry == null)
				break;
			// Entries without a value pass through whether or not copying is active.
			if (!entry.hasValue())
			{
				pipe.write(entry);
				continue;
			}

			T val = entry.getValue();
			// Before the begin value is found, values that do not match are read and dropped.
			if (!copy)
			{
				if (beginPredicate.test(val))
				{
					if (beginInclude)
						pipe.write(entry);
					copy = true;
				}
			}
			else
			{
				if (endPredicate.test(val))
				{
					if (endInclude)
						pipe.write(entry);
					// Example: with begin x==2 excluded and end x==4 included, input 1,2,3,4
					// writes 3 and 4, and then skip() is called; copy stays true afterwards while
					// the loop keeps reading.
					pipe.skip();
				}
				else
					pipe.write(entry);
			}
		}
	}
}

/** Handles PipeData by copying matching values to given collection.
 *
 */
public static class TeeingHandler<T> implements PipeHandler<T>
{
	/**
	 * The caller's collection is filled as a side effect of handle, and every call adds to the
	 * same collection.
	 */
	Predicate<T> predicate;
	Collection<T> outCollection;

	public TeeingHandler(Predicate<T> predicate, Collection<T> outCollection)
	{
		this.predicate = predicate;
		this.outCollection = outCollection;
	}

	@Override public void handle(PipeData<T> pipe)
	{
		while (true)
		{
			PipeEntry<T> entry = pipe.read();
			if (entry == null)
				break;
			if (!entry.hasValue())
			{
				pipe.write(entry);
				continue;
			}

			T val = entry.getValue();
			// Written before the test, so every value continues downstream whether or not it is
			// also collected.
			pipe.write(entry);
			if (predicate.test(val))
				outCollection.add(val);
		}
	}
}


/** Handler removing values.
 *
 */
public static class RemoveHandler<T> implements PipeHandler<T>
{
	Predicate<T> predicate;

	public RemoveHandler(Predicate<T> predicate)
	{
		this.predicate = predicate;
	}

	@Override public void handle(PipeData<T> pipe)
	{
		while (true)
		{
			PipeEntry<T> entry = pipe.read();
			if (entry == null)
				break;
			if (!entry.hasValue())
			{
				pipe.write(entry);
				continue;
			}

			T v = entry.getValue();
			// Matching values are dropped, so with predicate x<0 the input 3,-1,5 leaves 3,5.
			if (!predicate.test(v))
				pipe.write(entry);
		}
	}
}

/** Change values for which a predicate is satisfied.
 *
 */
public static class ChangeHandler<T> implements PipeHandler<T>
{
	Predicate<T> predicate;
	UnaryOperator<T> operator;

	public ChangeHandler(Predicate<T> predicate, UnaryOperator<T> operator)
	{
		this.predicate = predicate;
		this.operator = operator;
	}

	@Override public void handle(PipeData<T> pipe)
	{
		while (true)
		{
			PipeEntry<T> entry = pipe.read();
			if (entry == null)
				break;
			if (entry.hasValue())
			{
			// The value is replaced inside the same entry object, which is then written on; values
			// that do not match and entries without a value are written unchanged.
			T v = entry.getValue();
			if (predicate.test(v))
					entry.value = operator.apply(v);
			}
			pipe.write(entry);
		}
	}
}

/** Split a single value into several values.
 *
 */
public static class SplitHandler<T> implements PipeHandler<T>
{
	Predicate<T> predicate;
	Function<T, List<T>> splitter;


	public SplitHandler(Predicate<T> predicate, Function<T, List<T>> splitter)
	{
		this.predicate = predicate;
		this.splitter = splitter;
	}

	@Override public void handle(PipeData<T> pipe)
	{
		while (true)
		{
			PipeEntry<T> entry = pipe.read();
			if (entry == null)
				break;
			if (entry.hasValue())
			{
				T v = entry.getValue();
				if (!predicate.test(v))
				{
					pipe.write(entry);
				}
				else
				{
					// Each part is written as a new value entry in list order; an empty list drops
					// the value. Example: splitting "a,b" by comma writes "a" and then "b".
					List<T> vs = splitter.apply(v);
					for (T v2: vs)
					{
						pipe.writeValue(v2);
					}
				}
			}
			else
				pipe.write(entry);
		}
	}
}

public static class ApplyHandler<T> implements PipeHandler<T>
{
	/**
	 * Each predicate must match one value of a run of consecutive values, in list order; the
	 * joiner then replaces the whole run.
	 */
	List<Predicate<T>> predicates;
	Function<List<T>, List<T>> joiner;

	public ApplyHandler(List<Predicate<T>> predicates, Function<List<T>, List<T>> joiner)
	{
		this.predicates = predicates;
		this.joiner = joiner;
	}

	@Override public void handle(PipeData<T> pipe)
	{
		int numPredicates = predicates.size();
		// With no predicates the input is copied and the joiner is never called.
		if (numPredicates == 0)
		{
			pipe.copy();
			return;
		}

		// vals holds the partial match so far, and nextPredicate always equals vals.size().
		IList<T> vals = GapList.create();
		int nextPredicate = 0;

		while (true)
		{
			PipeEntry<T> entry = pipe.read();
			if (entry == null)
				break;

			// Entries without a value pass through without interrupting a partial match, but the
			// values of a partial match still held when the input ends are written before END.
			if (!entry.hasValue())
			{
				if (entry.getType() == PipeEntry.Type.END)
				{
					for (T v: vals)
						pipe.writeValue(v);
					vals.clear();
					nextPredicate = 0;
				}
				pipe.write(entry);
				continue;
			}

			Predicate<T> predicate = predicates.get(nextPredicate);
			T val = entry.getValue();

			boolean match = predicate.test(val);
			if (match)
			{
				vals.add(val);
				nextPredicate++;

				// Example: predicates [isA, isB] and input A,B: A fills slot 0, B completes the
				// match, and joiner([A,B]) is written in place of both values.
				if (nextPredicate == numPredicates)
				{
					List<T> newVals = joiner.apply(vals);
					for (T v: newVals)
					{
						pipe.writeValue(v);
					}
					vals.clear();
					nextPredicate = 0;
				}
			}
			else
			{
				// With no partial match the failing value is simply forwarded.
				if (vals.size() == 0)
				{
					assert nextPredicate == 0;
					pipe.write(entry);
				}
				else
				{
					// The partial match is abandoned. Its first value is written, the failing entry and
					// the other values are unread in order so they are tested again against the first predicate.
					pipe.writeValue(vals.get(0));
					// Writing the first held value instead of handing it back means each abandoned
					// match emits one value, so re-testing always moves forward. Example: with
					// [isA, isB, isC] and input A,B,X, A is written and X and B are handed back,
					// so B is tested against isA next.
					pipe.unread(entry);
					if (vals.size() > 1)
					{
						// Stops above index 0 because that value has already been written.
						for (int i = vals.size() - 1; i > 0; i--)
							pipe.unreadValue(vals.get(i));
					}
					vals.clear();
					nextPredicate = 0;
				}
			}
		}
	}
}


// CREATE

/** Creates handler copying matching values to given collection.
 *
 */
public static <T> PipeHandler<T> teeing(Predicate<T> predicate, Collection<T> collection)
{
	return new TeeingHandler<T>(predicate, collection);
}

public static <T> PipeHandler<T> selectBegin(Predicate<T> beginPredicate)
{
	return selectBegin(beginPredicate, false);
}

public static <T> PipeHandler<T> selectBegin(Predicate<T> beginPredicate, boolean beginInclude)
{
	// The end predicate never matches, so once the begin value is found everything up to the end
	// of the input is copied.
	return new SelectHandler<T>(beginPredicate, beginInclude, Predicates.deny(), false);
}

public static <T> PipeHandler<T> selectEnd(Predicate<T> endPredicate)
{
	return selectEnd(endPredicate, false);
}

public static <T> PipeHandler<T> selectEnd(Predicate<T> endPredicate, boolean endInclude)
{
	// The begin predicate matches the first value and includes it, so copying starts immediately
	// and runs until the end value.
	return new SelectHandler<T>(Predicates.allow(), true, endPredicate, endInclude);
}

public static <T> PipeHandler<T> selectBeginEnd(Predicate<T> beginPredicate, Predicate<T> endPredicate)
{
	// Both boundary values are left out of the output.
	return selectBeginEnd(beginPredicate, false, endPredicate, false);
}

public static <T> PipeHandler<T> selectBeginEnd(Predicate<T> beginPredicate, boolean beginInclude, Predicate<T> endPredicate, boolean endInclude)
{
	return new SelectHandler<T>(beginPredicate, beginInclude, endPredicate, endInclude);
}

public static <T> PipeHandler<T> remove(Predicate<T> predicate)
{
	return new RemoveHandler<T>(predicate);
}

public static <T> PipeHandler<T> change(UnaryOperator<T> operator)
{
	// Every value matches, so the operator is applied to all values.
	return new ChangeHandler<T>(Predicates.allow(), operator);
}

public static <T> PipeHandler<T> change(Predicate<T> predicate, UnaryOperator<T> operator)
{
	return new ChangeHandler<T>(predicate, operator);
}

public static <T> PipeHandler<T> split(Predicate<T> predicate, Function<T, List<T>> splitter)
{
	return new SplitHandler<T>(predicate, splitter);
}

public static <T> PipeHandler<T> join(List<Predicate<T>> predicates, Function<List<T>, T> joiner)
{
	// Wraps the single joined value in a one-element list, so a full match of n values becomes
	// exactly one value.
	Function<List<T>, List<T>> applier = (list) -> {
		T val = joiner.apply(list);
		return GapList.create(val);
	};
	return new ApplyHandler<T>(predicates, applier);
}

public static <T> PipeHandler<T> apply(List<Predicate<T>> predicates, Function<List<T>, List<T>> applier)
{
	return new ApplyHandler<T>(predicates, applier);
}


}
