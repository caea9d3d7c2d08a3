/*
 * Tests GraphExecutor on a DynamicGraph of proxy methods. One test checks that a dependency chain
 * runs in order on two threads. The other checks that shutdownNow returns the worker not yet
 * started. Each worker runs a given action for its single method, and the action either records or
 * blocks, which lets the test observe the executor.
 */
package org.testng.internal.thread.graph;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.testng.ITestNGMethod;
import org.testng.annotations.Test;
import org.testng.internal.DynamicGraph;

public class GraphExecutorTest {

	/** TestNG is the host: its methods are made here as plain proxies that know their name. */
	static ITestNGMethod method(String name) {
		// Identity equality keeps each proxy a distinct graph node, and any other call throws
		// UnsupportedOperationException.
		return (ITestNGMethod) Proxy.newProxyInstance(ITestNGMethod.class.getClassLoader(), new Class<?>[] { ITestNGMethod.class },
				(proxy, m, args) -> {
					switch (m.getName()) {
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					case "toString":
						return name;
					default:
						throw new UnsupportedOperationException(m.getName());
					}
				});
	}

	/** Workers that run the given action for their method. */
	static IThreadWorkerFactory<ITestNGMethod> factory(java.util.function.Consumer<ITestNGMethod> action) {
		// Builds one worker per method, with zero time-out and priority, each comparing equal to
		// every other.
		return methods -> {
			List<IWorker<ITestNGMethod>> workers = new ArrayList<>();
			for (ITestNGMethod m : methods) {
				workers.add(new IWorker<ITestNGMethod>() {
					@Override
					public void run() {
						action.accept(m);
					}

					@Override
					public List<ITestNGMethod> getTasks() {
						return Collections.singletonList(m);
					}

					@Override
					public long getTimeOut() {
						return 0;
					}

					@Override
					public int getPriority() {
						return 0;
					}

					@Override
					public int compareTo(IWorker<ITestNGMethod> o) {
						return 0;
					}
				});
			}
			return workers;
		};
	}

	@Test
	public void testRunInDependencyOrder() throws Exception {
		ITestNGMethod a = method("a"), b = method("b"), c = method("c");
		DynamicGraph<ITestNGMethod> graph = new DynamicGraph<>();
		graph.addNode(a);
		graph.addNode(b);
		graph.addNode(c);
		graph.addEdge(c, b); // c runs after b
		graph.addEdge(b, a); // b runs after a

		List<String> ran = Collections.synchronizedList(new ArrayList<>());
		// With two threads, a, b and c could overlap if it were not for the edges.
		GraphExecutor<ITestNGMethod> executor = new GraphExecutor<>(2);
		executor.initializeNew(graph, factory(m -> ran.add(m.toString())));
		executor.run();
		assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
		// The synchronized list accepts concurrent adds, and the exact order holds only because
		// each method depends on the one before it.
		assertEquals(ran, List.of("a", "b", "c"));
	}

	@Test
	public void testShutdownNow() throws Exception {
		DynamicGraph<ITestNGMethod> graph = new DynamicGraph<>();
		graph.addNode(method("a"));
		graph.addNode(method("b"));
		CountDownLatch started = new CountDownLatch(1);
		// On one thread, the first worker sleeps and the second stays queued until shutdownNow
		// interrupts the sleeper.
		GraphExecutor<ITestNGMethod> executor = new GraphExecutor<>(1);
		executor.initializeNew(graph, factory(m -> {
			started.countDown();
			try {
				Thread.sleep(10_000);
			} catch (InterruptedException e) {
				// shut down
			}
		}));
		executor.run();
		// Ensures a worker runs before shutdown, so exactly one remains queued.
		started.await();
		List<Runnable> notStarted = executor.shutdownNow();
		assertEquals(notStarted.size(), 1);
		assertEquals(((IWorker<?>) notStarted.get(0)).getTasks().size(), 1);
	}
}
