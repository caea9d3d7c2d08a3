package org.vellario.ext.org.magicwerk.brownies.core.collections;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.graph.Graph;

/**
 * Traverses a graph given by {@link #expand}, which returns the nodes a node leads to, breadth first from the
 * start nodes. The nodes reached are collected; in graph mode also the edges by which they are reached.
 * Subclasses may change with {@link #doAddNode} which nodes are collected and which are expanded.
 *
 * @param <T> type of nodes
 */
public abstract class GraphTraverser<T> {

	boolean returnGraph;
	boolean omitStart;
	Set<T> startNodes = new LinkedHashSet<>();
	/**
	 * Insertion order keeps the nodes in the order they were reached.
	 */
	Set<T> traversed = new LinkedHashSet<>();
	Graph<T> graph = new Graph<>();

	/**
	 * Sets graph mode: the edges by which nodes are reached are collected as graph (see {@link #getTraversedGraph}).
	 */
	public GraphTraverser<T> setReturnGraph(boolean returnGraph) {
		this.returnGraph = returnGraph;
		return this;
	}

	/**
	 * Sets whether the start nodes are left out of {@link #getTraversed} (they are expanded all the same).
	 */
	public GraphTraverser<T> setOmitStart(boolean omitStart) {
		this.omitStart = omitStart;
		return this;
	}

	/**
	 * Returns the nodes the node leads to.
	 */
	protected abstract Collection<T> expand(T node);

	/**
	 * Collects the node tgtNode reached from srcNode (null for a start node) at the level (0 for start nodes), and in
	 * graph mode the edge between them.
	 *
	 * @return true if tgtNode is to be expanded, which is the case if it has not been collected before
	 */
	protected boolean doAddNode(T srcNode, T tgtNode, int level) {
		if (returnGraph) {
			if (srcNode != null) {
				// The edge is recorded before the duplicate check, so the graph also gets edges to
				// nodes reached before, including cycles.
				graph.addEdge(srcNode, tgtNode);
			} else {
				// A start node is added on its own so it appears in the graph even without edges.
				graph.addNode(tgtNode);
			}
		}
		// add returns false for a node collected before, which stops it from being expanded again
		// and ends cycles.
		return traversed.add(tgtNode);
	}

	/**
	 * Traverses the graph from the start node.
	 */
	public void add(T node) {
		addAll(Collections.singleton(node));
	}

	/**
	 * Traverses the graph from the start nodes.
	 */
	public void addAll(Collection<? extends T> nodes) {
		IList<T> todo = GapList.create();
		for (T node : nodes) {
			startNodes.add(node);
			// A start node already collected, e.g. in an earlier call, is not expanded again.
			if (doAddNode(null, node, 0)) {
				todo.add(node);
			}
		}
		// Each pass expands one whole level before the next, so level is the breadth-first
		// distance from the start nodes of this call.
		for (int level = 1; !todo.isEmpty(); level++) {
			IList<T> nextTodo = GapList.create();
			for (T node : todo) {
				Collection<T> nexts = expand(node);
				// A null from expand is treated like no successors.
				if (nexts != null) {
					for (T next : nexts) {
						if (doAddNode(node, next, level)) {
							nextTodo.add(next);
						}
					}
				}
			}
			todo = nextTodo;
		}
	}

	/**
	 * Returns the nodes collected, in the order reached.
	 */
	public Set<T> getTraversed() {
		Set<T> nodes = new LinkedHashSet<>(traversed);
		if (omitStart) {
			// Start nodes of all calls are removed, even if they were also reached from other
			// nodes.
			nodes.removeAll(startNodes);
		}
		return nodes;
	}

	/**
	 * Returns the graph collected in graph mode: the start nodes and the edges by which nodes are reached.
	 */
	public Graph<T> getTraversedGraph() {
		return graph;
	}
}
