package org.vellario.ext.org.magicwerk.brownies.core.graph;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.ICollectionTools;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2Set;
import org.vellario.ext.org.magicwerk.brownies.collections.KeyList;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.collections.GraphTraverser;

/**
 * A directed graph: a set of nodes and a list of edges, each from a source (start) to a destination (end) node.
 * Adding an edge adds its nodes. Nodes keep the order they were added in.
 *
 * @param <T> type of nodes
 */
public class Graph<T> {

	/**
	 * Edge from a start to an end node, with optional data. Edges are equal if their nodes are.
	 *
	 * @param <T> type of nodes
	 */
	public static class Edge<T> {
		T start;
		T end;
		Object data;

		/** Creates an edge from start to end. */
		public Edge(T start, T end) {
			this.start = start;
			this.end = end;
		}

		/** Returns the start (source) node. */
		public T getStart() {
			return start;
		}

		/** Returns the end (destination) node. */
		public T getEnd() {
			return end;
		}

		/** Returns the data of the edge. */
		public Object getData() {
			return data;
		}

		/** Sets the data of the edge. */
		public Edge<T> setData(Object data) {
			this.data = data;
			return this;
		}

		/** Returns a copy of the edge with the same nodes and data. */
		public Edge<T> copy() {
			return new Edge<T>(start, end).setData(data);
		}

		@Override
		public int hashCode() {
			// Only start and end are hashed, matching equals, which leaves data out.
			return ObjectTools.hashCode(start, end);
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof Edge)) {
				return false;
			}
			Edge<?> that = (Edge<?>) obj;
			return ObjectTools.equalsObjects(this, that, start, that.start, end, that.end);
		}
	}

	/**
	 * The nodes: each node once, in the order added.
	 */
	static class NodeList<T> extends KeyList<T> {
		NodeList() {
			// The element set keeps each node once and answers contains without a scan.
			getBuilder().withElemSet().build();
		}

		Set<T> getNodeSet() {
			return asSet();
		}
	}

	NodeList<T> nodeList = new NodeList<>();
	/** Edges with key 1 start node and key 2 end node */
	Key2Set<Edge<T>, T, T> edgeList = createEdgeSet();

	/** Creates an empty graph. */
	public Graph() {
	}

	/** Creates a copy of the graph. */
	public Graph(Graph<T> graph) {
		// Edges are copied, so setting data on this graph's edges leaves the other graph alone;
		// the node objects are shared.
		addGraph(graph);
	}

	static <T> Key2Set<Edge<T>, T, T> createEdgeSet() {
		// Key 1 indexes edges by start and key 2 by end, so lookups by either node need no full
		// scan.
		return new Key2Set.Builder<Edge<T>, T, T>().withKey1Map(Edge::getStart).withKey2Map(Edge::getEnd).build();
	}

	/** Returns a copy of the graph. */
	public Graph<T> copy() {
		return new Graph<>(this);
	}

	/** Returns a new empty graph. */
	public Graph<T> crop() {
		return new Graph<>();
	}

	/** Returns true if the graph contains the node. */
	public boolean hasNode(T node) {
		return nodeList.contains(node);
	}

	/** Returns true if the graph has no nodes. */
	public boolean isEmpty() {
		return nodeList.isEmpty();
	}

	/** Returns a new list of all nodes. */
	public IList<T> getNodeList() {
		// A copy, so changes to it do not reach the graph.
		return GapList.create(nodeList);
	}

	/** Returns a new set of all edges. */
	public Key2Set<Edge<T>, T, T> getEdges() {
		Key2Set<Edge<T>, T, T> edges = createEdgeSet();
		// A new set with the same edge objects: removing from it leaves the graph unchanged, but
		// setData on an edge does not.
		edges.addAll(edgeList);
		return edges;
	}

	/** Returns the edge from start to end, null if there is none. */
	public Edge<T> getEdge(T start, T end) {
		return edgeList.getAllByKey1(start).getIf(e -> ObjectTools.equals(e.end, end));
	}

	/** Returns a new set of all edges starting or ending at one of the nodes. */
	public Key2Set<Edge<T>, T, T> getEdges(Collection<T> nodes) {
		Key2Set<Edge<T>, T, T> edges = createEdgeSet();
		for (T node : nodes) {
			// An edge between two of the nodes is found twice, by start and by end; the set keeps
			// it once.
			edges.addAll(edgeList.getAllByKey1(node));
			edges.addAll(edgeList.getAllByKey2(node));
		}
		return edges;
	}

	/**
	 * Returns the nodes of the edges starting at node.
	 *
	 * @param self if true, node itself comes first
	 */
	public IList<T> getChildNodes(T node, boolean self) {
		IList<T> nodes = ICollectionTools.map(edgeList.getAllByKey1(node), Edge::getEnd, GapList::new);
		if (self) {
			nodes.addFirst(node);
		}
		return nodes;
	}

	/**
	 * Returns the nodes of the edges ending at node.
	 *
	 * @param self if true, node itself comes first
	 */
	public IList<T> getParentNodes(T node, boolean self) {
		IList<T> nodes = ICollectionTools.map(edgeList.getAllByKey2(node), Edge::getStart, GapList::new);
		if (self) {
			nodes.addFirst(node);
		}
		return nodes;
	}

	/**
	 * Returns all paths following the edges from node, a path and then the paths extending it. A path never
	 * contains a node twice.
	 *
	 * @param self if true, each path starts with node
	 */
	public IList<IList<T>> getDescendantPaths(T node, boolean self) {
		return getPaths(node, self, true);
	}

	/**
	 * Returns all paths following the edges backwards from node (from the end of an edge to its start), like
	 * {@link #getDescendantPaths} does forwards.
	 *
	 * @param self if true, each path starts with node
	 */
	public IList<IList<T>> getAncestorPaths(T node, boolean self) {
		return getPaths(node, self, false);
	}

	IList<IList<T>> getPaths(T node, boolean self, boolean desc) {
		IList<IList<T>> paths = GapList.create();
		doGetPaths(GapList.create(node), paths, desc);
		if (!self) {
			// Paths always start with node and it is removed afterwards, so without self a path to
			// a direct child has one element.
			paths.forEach(IList::removeFirst);
		}
		return paths;
	}

	void doGetPaths(IList<T> path, IList<IList<T>> paths, boolean desc) {
		T last = path.getLast();
		// Each path is added before recursing, so a path comes right before the paths extending
		// it. Only the current path is checked, not a global visited set, so every simple path is
		// listed and their number can grow exponentially.
		for (T next : desc ? getChildNodes(last, false) : getParentNodes(last, false)) {
			if (!path.contains(next)) {
				// Copied so that sibling branches do not share one list.
				IList<T> p = path.copy();
				p.add(next);
				paths.add(p);
				doGetPaths(p, paths, desc);
			}
		}
	}

	/**
	 * Returns the nodes reached by following the edges from node, breadth first (nearer nodes first).
	 *
	 * @param self if true, node itself comes first
	 */
	public IList<T> getDescendantNodes(T node, boolean self) {
		return traverse(node, self, true);
	}

	/**
	 * Returns the nodes reached by following the edges backwards from node, breadth first (nearer nodes first).
	 *
	 * @param self if true, node itself comes first
	 */
	public IList<T> getAncestorTraversal(T node, boolean self) {
		return traverse(node, self, false);
	}

	IList<T> traverse(T node, boolean self, boolean desc) {
		GraphTraverser<T> traverser = new GraphTraverser<T>() {
			@Override
			protected Collection<T> expand(T n) {
				return desc ? getChildNodes(n, false) : getParentNodes(n, false);
			}
		}.setOmitStart(!self);
		traverser.add(node);
		return GapList.create(traverser.getTraversed());
	}

	/**
	 * Returns the graph of node and its descendants (see {@link #getDescendantNodes}) with the edges between them.
	 */
	public Graph<T> getDescendantGraph(T node) {
		return addSubGraph(new Graph<>(), node, true);
	}

	/**
	 * Returns the graph of node and its ancestors (see {@link #getAncestorTraversal}) with the edges between them.
	 */
	public Graph<T> getAncestorGraph(T node) {
		return addSubGraph(new Graph<>(), node, false);
	}

	/**
	 * Returns the graph of node with its ancestors and descendants: the union of {@link #getAncestorGraph} and
	 * {@link #getDescendantGraph}.
	 */
	public Graph<T> getAncestorDescendantGraph(T node) {
		return addSubGraph(addSubGraph(new Graph<>(), node, false), node, true);
	}

	/**
	 * Adds to graph the nodes reached from node (forwards if desc, else backwards) and copies of the edges by which
	 * they are reached, and returns graph.
	 */
	Graph<T> addSubGraph(Graph<T> graph, T node, boolean desc) {
		// self is true, so node is added even if it has no edges.
		for (T n : traverse(node, true, desc)) {
			graph.addNode(n);
			// Every edge starting at a reached node ends at a reached node (backwards likewise),
			// so this copies all edges between the reached nodes.
			for (Edge<T> edge : desc ? edgeList.getAllByKey1(n) : edgeList.getAllByKey2(n)) {
				graph.addEdge(edge.copy());
			}
		}
		return graph;
	}

	/**
	 * Returns the nodes sorted topologically: a node comes before the nodes its edges lead to (after them if reverse).
	 * Where cycles leave no such order, the first remaining node in the order of the graph comes next.
	 */
	public IList<T> getSortedNodes(boolean reverse) {
		Map<T, Integer> numIncoming = new HashMap<>();
		// Nodes without incoming edges have no entry, which is what the search below looks for.
		edgeList.forEach(e -> numIncoming.merge(e.end, 1, Integer::sum));
		IList<T> todo = GapList.create(nodeList);
		IList<T> sorted = GapList.create();
		while (!todo.isEmpty()) {
			// The first free node in graph order, so unrelated nodes keep their insertion order.
			T node = todo.getIf(n -> !numIncoming.containsKey(n));
			if (node == null) {
				// Only reached when every remaining node lies on or behind a cycle; taking the
				// first one breaks it.
				node = todo.getFirst();
			}
			todo.remove(node);
			sorted.add(node);
			for (T child : getChildNodes(node, false)) {
				numIncoming.computeIfPresent(child, (n, num) -> num > 1 ? num - 1 : null);
			}
		}
		if (reverse) {
			// Reversed, each node comes after the nodes its edges lead to.
			sorted.reverse();
		}
		return sorted;
	}

	/** Adds the node if it is not contained yet, returns true if added. */
	public boolean addNode(T node) {
		// Short-circuits on an existing node, so add only runs for new ones.
		return !hasNode(node) && nodeList.add(node);
	}

	/** Adds the edge (and its nodes) if it is not contained yet, returns true if added. */
	public boolean addEdge(Edge<T> edge) {
		// The nodes are added even if the edge is already present.
		addNode(edge.start);
		addNode(edge.end);
		return edgeList.add(edge);
	}

	/** Adds an edge from start to end, returns true if added. */
	public boolean addEdge(T start, T end) {
		return addEdge(new Edge<>(start, end));
	}

	/** Adds an edge from start to end with the data, returns true if added. */
	public boolean addEdge(T start, T end, Object data) {
		return addEdge(new Edge<T>(start, end).setData(data));
	}

	/** Adds the nodes and copies of the edges of the graph. */
	public void addGraph(Graph<T> graph) {
		graph.nodeList.forEach(this::addNode);
		// Nodes first, so the other graph's node order is kept, including nodes without edges.
		graph.edgeList.forEach(e -> addEdge(e.copy()));
	}

	/** Removes the edge from start to end, returns true if removed. The nodes stay. */
	public boolean removeEdge(T start, T end) {
		// Matched by start and end only; data is not compared.
		return edgeList.remove(new Edge<>(start, end));
	}

	/** Removes the edge, returns true if removed. The nodes stay. */
	public boolean removeEdge(Edge<T> edge) {
		return edgeList.remove(edge);
	}

	/** Removes the node and its edges, returns true if removed. */
	public boolean removeNode(T node) {
		// Edges go first, so no edge is left referring to the removed node.
		edgeList.removeAll(getEdges(GapList.create(node)));
		return nodeList.remove(node);
	}

	/**
	 * Removes the edges of the graph from this graph.
	 *
	 * @param removeAllNodes if true, also remove the nodes of the graph (with their edges)
	 */
	public void removeGraph(Graph<T> graph, boolean removeAllNodes) {
		// Edges are matched by their nodes; nodes stay, even without edges, unless removeAllNodes.
		edgeList.removeAll(graph.edgeList);
		if (removeAllNodes) {
			graph.nodeList.forEach(this::removeNode);
		}
	}

	/**
	 * Replaces the node by newNode, the edges of the node then lead from or to newNode. If newNode is already
	 * contained, both are merged. Returns false if the node is not contained.
	 */
	public boolean replaceNode(T node, T newNode) {
		int index = nodeList.indexOf(node);
		if (index == -1) {
			return false;
		}
		// Copied before removal, since the edges are added again with newNode in place of node.
		IList<Edge<T>> edges = GapList.create(getEdges(GapList.create(node)));
		edgeList.removeAll(edges);
		// If newNode is already contained, node's slot is dropped and newNode keeps its own
		// position; otherwise newNode takes node's position.
		if (!ObjectTools.equals(node, newNode) && hasNode(newNode)) {
			nodeList.remove(index);
		} else {
			nodeList.set(index, newNode);
		}
		for (Edge<T> edge : edges) {
			Edge<T> e = edge.copy();
			// Both ends are checked, so a self-loop on node becomes a self-loop on newNode.
			e.start = ObjectTools.equals(e.start, node) ? newNode : e.start;
			e.end = ObjectTools.equals(e.end, node) ? newNode : e.end;
			edgeList.add(e);
		}
		return true;
	}

	/**
	 * Moves the edges of cutNode to addNode (edges between both are dropped) and removes cutNode. Returns false
	 * if one of the nodes is not contained.
	 */
	public boolean mergeNode(T cutNode, T addNode) {
		// Checked here, so GraphTools.mergeNode only gets nodes of this graph.
		if (!hasNode(cutNode) || !hasNode(addNode)) {
			return false;
		}
		GraphTools.mergeNode(this, cutNode, addNode, false);
		return true;
	}

	/** Returns the number of cycles, see {@link #getCycle}. */
	public int getNumCycles() {
		// Cycles are computed afresh on every call; calling getCycle for several indexes repeats
		// the whole search each time.
		return getCycles().size();
	}

	/**
	 * Returns the cycle with the index: the nodes which can all reach each other (at least two) with the edges
	 * between them. Cycles do not share nodes.
	 */
	public Graph<T> getCycle(int index) {
		return getCycles().get(index);
	}

	/**
	 * Finds the strongly connected components with more than one node (Tarjan).
	 */
	IList<Graph<T>> getCycles() {
		IList<Graph<T>> cycles = GapList.create();
		Map<T, int[]> indexes = new HashMap<>();
		IList<T> stack = GapList.create();
		for (T node : nodeList) {
			if (!indexes.containsKey(node)) {
				findCycles(node, indexes, stack, cycles);
			}
		}
		return cycles;
	}

	/**
	 * Visits node: indexes holds for each visited node its visit index and lowest reachable index, or -1 once
	 * the node's component is done.
	 */
	int findCycles(T node, Map<T, int[]> indexes, IList<T> stack, IList<Graph<T>> cycles) {
		// index[0] is the visit order, index[1] the lowest visit index reachable so far; both
		// start at the number of nodes visited before.
		int[] index = { indexes.size(), indexes.size() };
		indexes.put(node, index);
		stack.add(node);
		for (T child : getChildNodes(node, false)) {
			int[] childIndex = indexes.get(child);
			if (childIndex == null) {
				index[1] = Math.min(index[1], findCycles(child, indexes, stack, cycles));
			} else if (childIndex[1] != -1) {
				index[1] = Math.min(index[1], childIndex[0]);
			}
		}
		int low = index[1];
		// node is the root of its component: everything pushed after it belongs to the same
		// component.
		if (low == index[0]) {
			List<T> top = stack.subList(stack.indexOf(node), stack.size());
			Set<T> nodes = new HashSet<>(top);
			// Clearing the sublist view pops the component off the stack.
			top.clear();
			// Marked done with -1, so later visits do not link into this component.
			nodes.forEach(n -> indexes.get(n)[1] = -1);
			// A single node, even with an edge to itself, is not a cycle here.
			if (nodes.size() > 1) {
				Graph<T> cycle = new Graph<>();
				// Nodes are added in graph order, not in stack order.
				nodeList.stream().filter(nodes::contains).forEach(cycle::addNode);
				getEdges(nodes).stream().filter(e -> nodes.contains(e.start) && nodes.contains(e.end))
						.forEach(e -> cycle.addEdge(e.copy()));
				cycles.add(cycle);
			}
		}
		// Returned so the caller can lower its own reachable index.
		return low;
	}
}
