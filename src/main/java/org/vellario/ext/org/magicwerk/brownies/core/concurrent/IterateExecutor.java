package org.vellario.ext.org.magicwerk.brownies.core.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.ExceptionTools;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Iterate;
import org.vellario.ext.org.magicwerk.brownies.core.exceptions.WrapperException;

/**
 * Executes a function or consumer for each element of an {@link Iterate}, in parallel on several threads.
 * With one thread, the elements are handled in order by the calling thread.
 */
public class IterateExecutor {

	/**
	 * By default there is one thread per available processor.
	 */
	int numThreads = Runtime.getRuntime().availableProcessors();

	/**
	 * Sets the number of threads to use.
	 */
	public IterateExecutor setNumThreads(int numThreads) {
		this.numThreads = numThreads;
		return this;
	}

	/**
	 * Applies the function to each element and returns the results in the order of the elements.
	 * An exception thrown by the function is thrown again.
	 */
	public <T, R> IList<R> executeFunctionGetValue(Iterate<T> elems, Function<T, R> func) {
		IList<R> results = GapList.create();
		// Zero or a negative count is treated like 1: the elements run on the calling thread, with
		// no pool.
		if (numThreads <= 1) {
			elems.forEach(e -> results.add(func.apply(e)));
			return results;
		}
		// A new pool is made for each call and always shut down in finally.
		ExecutorService es = Executors.newFixedThreadPool(numThreads);
		try {
			IList<Future<R>> futures = GapList.create();
			// All tasks are submitted before any result is awaited.
			elems.forEach(e -> futures.add(es.submit(() -> func.apply(e))));
			// Results are taken in submission order, so they match the element order whichever
			// thread finishes first.
			for (Future<R> future : futures) {
				results.add(future.get());
			}
			return results;
		} catch (ExecutionException e) {
			// The first failed element in element order decides the exception; its cause is handed
			// on instead of the ExecutionException.
			throw ExceptionTools.throwException(e.getCause());
		} catch (InterruptedException e) {
			// Catching InterruptedException clears the interrupt flag, so it is set again for
			// callers.
			Thread.currentThread().interrupt();
			throw new WrapperException(e);
		} finally {
			// shutdownNow interrupts tasks still running after a failure and drops queued ones.
			es.shutdownNow();
		}
	}

	/**
	 * Passes each element to the consumer.
	 * An exception thrown by the consumer is thrown again.
	 */
	public <T> void executeConsumer(Iterate<T> elems, Consumer<T> consumer) {
		// The list of null results is discarded.
		executeFunctionGetValue(elems, e -> {
			consumer.accept(e);
			return null;
		});
	}
}
