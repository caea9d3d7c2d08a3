/*
 * Wraps a fixed-size thread pool that runs test methods taken from a dependency graph;
 * initializeNew must be called before run, awaitTermination or shutdownNow, since each of those
 * delegates to the pool it creates.
 */
package org.testng.internal.thread.graph;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.testng.ITestNGMethod;
import org.testng.internal.DynamicGraph;

public class GraphExecutor<T> {


  private GraphThreadPoolExecutor<ITestNGMethod> m_executor;

  /**
   * Used as both the core and the maximum pool size, so the pool keeps this many threads.
   */
  private int m_threadCount;

  public GraphExecutor(int threadCount) {
    m_threadCount = threadCount;
  }

  public void initializeNew(DynamicGraph<ITestNGMethod> graph, IThreadWorkerFactory<ITestNGMethod> factory) {
      // Replaces any earlier executor with one built for this graph and factory.
      m_executor = initExecutor(graph, factory);
  }

  private GraphThreadPoolExecutor<ITestNGMethod> initExecutor(DynamicGraph<ITestNGMethod> graph,
      IThreadWorkerFactory<ITestNGMethod> factory) {
    // With an unbounded queue and equal core and maximum sizes, extra tasks wait in the queue
    // instead of starting new threads.
    return new GraphThreadPoolExecutor<>(graph, factory,
        m_threadCount, // corePoolSize
        m_threadCount, // maximumPoolSize
        0L,                        // keepAliveTime
        TimeUnit.MILLISECONDS,     // keepAliveTime units
        new LinkedBlockingQueue<>());
  }

  public void updateGraph(DynamicGraph<ITestNGMethod> graph,
      IThreadWorkerFactory<ITestNGMethod> factory) {
  }

  public void run() {
    m_executor.run();
  }

  public boolean awaitTermination( long timeout, TimeUnit unit ) throws InterruptedException {
    return m_executor.awaitTermination(timeout, unit);
  }

  public List<Runnable> shutdownNow() {
    return m_executor.shutdownNow();
  }

}
