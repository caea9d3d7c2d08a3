package org.vellario.ext.org.magicwerk.brownies.core.graph;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.vellario.ext.ch.qos.logback.classic.Logger;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.ICollectionTools;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.Key1List;
import org.vellario.ext.org.magicwerk.brownies.collections.Key2Set;
import org.vellario.ext.org.magicwerk.brownies.collections.KeyList;
import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.CollectionTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Tree;
import org.vellario.ext.org.magicwerk.brownies.core.conditional.ConditionalOperator;
import org.vellario.ext.org.magicwerk.brownies.core.graph.Graph.Edge;
import org.vellario.ext.org.magicwerk.brownies.core.logback.LogbackTools;
import org.vellario.ext.org.magicwerk.brownies.core.strings.text.TextTools;

/**
 * Some tools to make transformations on {@link Graph}.
 * 
 */
public class GraphTools {

	static final Logger LOG = LogbackTools.getLogger();

	/**
	 * Modifier class modifying a graph.
	 * <p>
	 * Technically a graph is a list of edges, i.e. pairs of source node, destination node.
	 * This class applies conditional transformations on source and destination node.
	 * 
	 * <p>
	 * If transformed source and/or destination node is null, the pair is not included in result
	 * graph.
	 * 
	 * @param <T>
	 *            node type of graph
	 */
	public static class GraphModifier<T> {
		ConditionalOperator<T> srcTransformers = new ConditionalOperator<>();
		ConditionalOperator<T> dstTransformers = new ConditionalOperator<>();
		ConditionalOperator<T> nodeTransformers = new ConditionalOperator<>();
		ConditionalOperator<Edge<T>> edgeTransfomers = new ConditionalOperator<>();

		public ConditionalOperator<T> getSrcTransformers() {
			return this.srcTransformers;
		}

		public GraphModifier<T> setSrcTransformers(ConditionalOperator<T> srcTransformers) {
			this.srcTransformers = srcTransformers;
			return this;
		}

		public ConditionalOperator<T> getDstTransformers() {
			return this.dstTransformers;
		}

		public GraphModifier<T> setDstTransformers(ConditionalOperator<T> dstTransformers) {
			this.dstTransformers = dstTransformers;
			return this;
		}

		public ConditionalOperator<T> getNodeTransformers() {
			return this.nodeTransformers;
		}

		public GraphModifier<T> setNodeTransformers(ConditionalOperator<T> nodeTransformers) {
			this.nodeTransformers = nodeTransformers;
			return this;
		}

		public ConditionalOperator<Edge<T>> getEdgeTransfomers() {
			return this.edgeTransfomers;
		}

		public GraphModifier<T> setEdgeTransfomers(ConditionalOperator<Edge<T>> edgeTransfomers) {
			this.edgeTransfomers = edgeTransfomers;
			return this;
		}

		/**
		 * Modify graph.
		 * 
		 * @param graph
		 * @return new graph
		 */
		public Graph<T> modify(Graph<T> graph) {
			// Order matters: edge transformers run first, then source and destination
			// transformers, then node transformers on both ends. The new edge keeps the data of
			// the original edge, not of the transformed one.
			Graph<T> newGraph = new Graph<>();

			for (Edge<T> edge : graph.getEdges()) {
				Edge<T> newEdge = this.edgeTransfomers.apply(edge);

				T newSrc = this.srcTransformers.apply(newEdge.getStart());
				T newDst = this.dstTransformers.apply(newEdge.getEnd());
				newSrc = this.nodeTransformers.apply(newSrc);
				newDst = this.nodeTransformers.apply(newDst);

				// An edge is dropped when either end ends up null, so a node transformer returning
				// null removes every edge touching that node.
				if (newSrc != null && newDst != null) {
					Edge<T> e = new Edge<>(newSrc, newDst);
					e.setData(edge.getData());
					newGraph.addEdge(e);
				}
			}
			return newGraph;
		}
	}

	/**
	 * Returns all start nodes of a graph.
	 * A node is a start if there is only edges leaving it.
	 * 
	 * @param graph
	 * @return {@link Set} of start nodes
	 */
	public static <T> Set<T> getStartNodes(Graph<T> graph) {
		// A node is kept unless some edge ends at it, so isolated nodes count as start nodes and a
		// node with a self-loop never does.
		Set<T> nodes = new HashSet<>();
		nodes.addAll(graph.getNodeList());
		for (Edge<T> edge : graph.getEdges()) {
			nodes.remove(edge.getEnd());
		}
		return nodes;
	}

	/**
	 * Returns all end nodes of a graph.
	 * A node is an end if there is only edges ending at it.
	 * 
	 * @param graph
	 * @return {@link Set} of end nodes
	 */
	public static <T> Set<T> getEndNodes(Graph<T> graph) {
		// A node is kept unless some edge starts at it, so isolated nodes count as end nodes and a
		// node with a self-loop never does.
		Set<T> nodes = new HashSet<>();
		nodes.addAll(graph.getNodeList());
		for (Edge<T> edge : graph.getEdges()) {
			nodes.remove(edge.getStart());
		}
		return nodes;
	}

	/**
	 * Removes all edges from a graph containing paths that are a subset (contiguous list part)
	 * of another path.
	 * 
	 * @param graph
	 */
	public static <T> void removeShorterPaths(Graph<T> graph) {
		// Edges are only collected here and removed after all paths are examined, so path
		// enumeration for later start nodes still sees the full graph.
		IList<IList<T>> removes = GapList.create();

		// Consider all paths starting from a given node
		for (T startNode : graph.getNodeList()) {
			// Obtain all paths starting at this node and group them according to their last element
			IList<IList<T>> paths = graph.getDescendantPaths(startNode, true);
			Key1List<IList<T>, T> pathMap = new Key1List.Builder<IList<T>, T>().withKey1Map(p -> {
				return p.getLast();
			}).withContent(paths).build();

			// For all paths with same last node, sort by increasing length and eliminate sub-paths
			Set<T> endNodes = pathMap.getDistinctKeys1();
			for (T endNode : endNodes) {
				IList<IList<T>> ps = pathMap.getAllByKey1(endNode);
				// Sorting by size is necessary to process shorter pathes first
				ps.sort(Comparator.comparing(l1 -> l1.size()));
				// Paths are sorted by size, so left is never longer than right. After left is
				// removed, l-- together with the loop's l++ re-examines the path that moved into
				// index l. Paths of equal length are never compared as sub-paths.
				for (int l = 0; l < ps.size() - 1; l++) {
					IList<T> left = ps.get(l);
					for (int r = l + 1; r < ps.size(); r++) {
						IList<T> right = ps.get(r);

						assert left.size() <= right.size();
						if (left.size() < right.size()) {
							IList<T> subRight = CollectionTools.getSubPath(right, left);
							if (subRight != null) {
								removes.addAll(getEdgesToRemove(left, subRight));
								ps.remove(l);
								l--;
								break;
							}
						}
					}
				}
			}
		}

		// Each entry is a two-element list of source and destination.
		for (IList<T> remove : removes) {
			graph.removeEdge(remove.get(0), remove.get(1));
		}
	}

	/**
	 * Returns each consecutive pair of left that does not occur contiguously in right. Example:
	 * left A,C and right A,B,C gives the pair A,C, because A,C is not adjacent in right.
	 */
	static <T> IList<IList<T>> getEdgesToRemove(IList<T> left, IList<T> right) {
		IList<IList<T>> edges = GapList.create();
		for (int i = 1; i < left.size(); i++) {
			IList<T> edge = GapList.create(left.get(i - 1), left.get(i));
			if (CollectionTools.indexSubList(right, edge) == -1) {
				edges.add(edge);
			}
		}
		return edges;
	}

	/**
	 * Remove all edges from graph whose start node is also their end node.
	 * 
	 * @param graph
	 */
	public static <T> void removeSelfReferences(Graph<T> graph) {
		for (Edge<T> edge : graph.getEdges()) {
			if (ObjectTools.equals(edge.getStart(), edge.getEnd())) {
				boolean removed = graph.removeEdge(edge);
				assert removed;
			}
		}
	}

	/**
	 * Transforms a graph so that initial source node become target node and vice-versa.
	 * 
	 * @param graph to be changed
	 */
	public static <T> void makeReverse(Graph<T> graph) {
		// The edges are copied first because the clear below would otherwise empty the list being
		// iterated. Reversed edges are created without the original edge data.
		IList<Edge<T>> edges = GapList.create(graph.edgeList);
		graph.edgeList.clear();
		for (Edge<T> edge : edges) {
			edge = new Edge<>(edge.getEnd(), edge.getStart());
			graph.addEdge(edge);
		}
	}

	/**
	 * Transforms a graph so that for each edge (S,D) there is also an edge (D,S).
	 * 
	 * @param graph to be changed
	 */
	public static <T> void makeBidi(Graph<T> graph) {
		// The edges are copied so that the reversed edges added in the loop are not iterated and
		// reversed again.
		IList<Edge<T>> edges = GapList.create(graph.edgeList);
		for (Edge<T> edge : edges) {
			edge = new Edge<>(edge.getEnd(), edge.getStart());
			graph.addEdge(edge);
		}
	}

	/**
	 * Compute union of graphs.
	 * 
	 * @param graphs
	 * @return new graph creating from union
	 */
	@SafeVarargs
	public static <T> Graph<T> union(Graph<T>... graphs) {
		return union(GapList.create(graphs));
	}

	/**
	 * Compute union of graphs.
	 * 
	 * @param graphs
	 * @return new graph creating from union
	 */
	public static <T> Graph<T> union(Collection<Graph<T>> graphs) {
		// The result is built from the first graph via crop(). An empty collection yields a plain
		// new graph.
		Graph<T> graph = ICollectionTools.getFirstOrNull(graphs);
		Graph<T> newGraph = (graph != null ? graph.crop() : new Graph<>());
		for (Graph<T> g : graphs) {
			newGraph.addGraph(g);
		}
		return newGraph;
	}

	/**
	 * Compute intersection of graphs.
	 * 
	 * @param graphs
	 * @return new graph creating from intersection
	 */
	@SafeVarargs
	public static <T> Graph<T> intersect(Graph<T>... graphs) {
		return intersect(GapList.create(graphs));
	}

	/**
	 * Compute intersection of graphs.
	 * 
	 * @param graphs
	 * @return new graph creating from intersection
	 */
	public static <T> Graph<T> intersect(Collection<Graph<T>> graphs) {
		Set<T> nodes = null;
		// Requires at least one graph: with an empty collection nodes and edges stay null, and the
		// forEach calls below throw.
		for (Graph<T> g : graphs) {
			if (nodes == null) {
				nodes = new HashSet<>(g.nodeList.getNodeSet());
			}
			else {
				nodes.retainAll(g.nodeList.getNodeSet());
			}
		}
		Set<Edge<T>> edges = null;
		for (Graph<T> g : graphs) {
			if (edges == null) {
				edges = new HashSet<>(g.edgeList);
			}
			else {
				edges.retainAll(g.edgeList);
			}
		}

		Graph<T> graph = ICollectionTools.getFirstOrNull(graphs);
		Graph<T> newGraph = (graph != null ? graph.crop() : new Graph<>());
		// Nodes are added separately from edges so that common nodes without common edges are
		// kept.
		nodes.forEach(n -> newGraph.addNode(n));
		edges.forEach(e -> newGraph.addEdge(e));
		return newGraph;
	}

	/**
	 * Compute minus of graphs.
	 * The result graph is initialized with the first graph and then
	 * all other graphs are removed (in order of parameter graphs).
	 * 
	 * @param removeAllNodes
	 *            if false, remove only edges
	 * @param graphs
	 * @return new graph creating from computation
	 */
	@SafeVarargs
	public static <T> Graph<T> minus(boolean removeAllNodes, Graph<T>... graphs) {
		return minus(removeAllNodes, GapList.create(graphs));
	}

	/**
	 * Compute minus of graphs.
	 * The result graph is initialized with the first graph and then
	 * all other graphs are removed (in order of parameter graphs).
	 * 
	 * @param removeAllNodes
	 *            if false, remove only edges
	 * @param graphs
	 * @return new graph creating from computation
	 */
	public static <T> Graph<T> minus(boolean removeAllNodes, Collection<Graph<T>> graphs) {
		// The first graph is copied, so no input graph is modified. An empty collection returns
		// null.
		Graph<T> newGraph = null;
		for (Graph<T> g : graphs) {
			if (newGraph == null) {
				newGraph = g.copy();
			}
			else {
				newGraph.removeGraph(g, removeAllNodes);
			}
		}
		return newGraph;
	}

	/**
	 * Convert a graph node by node to a graph of different type.
	 * 
	 * @param graph
	 *            input graph to be converted
	 * @param convert
	 *            function to be used for conversion
	 * @return new graph
	 */
	public static <T, R> Graph<R> convert(Graph<T> graph, Function<T, R> convert) {
		// Nodes are converted separately so that isolated nodes survive. convert is called once
		// per occurrence, so it must map equal inputs to equal outputs, or an edge end will not
		// match its converted node.
		@SuppressWarnings("unchecked")
		Graph<R> g = (Graph<R>) graph.crop();
		graph.nodeList.getNodeSet().forEach(n -> g.addNode(convert.apply(n)));
		graph.edgeList.forEach(e -> {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Edge<R> e2 = (Graph.Edge<R>) (Graph.Edge) e.copy();
			e2.start = convert.apply(e.start);
			e2.end = convert.apply(e.end);
			g.addEdge(e2);
		});
		return g;
	}

	/**
	 * Used as a key in combineNodes: two nodes compare equal only when they have the same parent
	 * nodes and the same child nodes, in whatever order their edges were added.
	 */
	static class ParentChildNodes<T> {
		Set<T> parentNodes;
		Set<T> childNodes;

		@Override
		public int hashCode() {
			return ObjectTools.hashCode(this.parentNodes, this.childNodes);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof ParentChildNodes) {
				ParentChildNodes<?> that = (ParentChildNodes<?>) obj;
				return ObjectTools.equalsObjects(this, that,
						this.parentNodes, that.parentNodes,
						this.childNodes, that.childNodes);
			}
			else {
				return false;
			}
		}
	}

	/**
	 * Reduce all cycles in a graph of strings to one node per cycle.
	 * The new node representing the cycle is the concatenation of all strings of the cycle
	 * (in a not well defined order).
	 * 
	 * @param graph
	 *            input graph to be reduced
	 * @return new graph
	 */
	public static Graph<String> reduceCyclesGraph(Graph<String> graph) {
		Graph<IList<String>> newGraph = reduceCycles(graph);
		return transformGraph(newGraph, TextTools::joinLines);
	}

	/**
	 * Combines all nodes in a graph of strings which are connected to exactly the same neighbours.
	 * The new node is the concatenation of all strings of the combined nodes
	 * (in a not well defined order).
	 * Self-referencing nodes are ignored.
	 * 
	 * @param graph
	 *            input graph
	 * @return new graph
	 */
	public static Graph<String> combineNodesGraph(Graph<String> graph) {
		Graph<IList<String>> newGraph = combineNodes(graph);
		return transformGraph(newGraph, TextTools::joinLines);
	}

	/**
	 * Transforms a graph of type T to a graph of type R by applying function transformer on every node of input graph.
	 * 
	 * @param graph
	 *            input graph to be transformed
	 * @param transformer
	 *            used to transform each node
	 *            
	 * @return new graph (e.g. of {@link String} or {@link IList} or IList of Strings)
	 */
	public static <T, R> Graph<R> transformGraph(Graph<T> graph, Function<T, R> transformer) {
		// Nodes are replaced in a copy that is still typed Graph<T>. Because of erasure the R
		// values can sit in it, and the whole graph is cast to Graph<R> at the end.
		@SuppressWarnings("unchecked")
		Graph<T> newGraph = new Graph<>(graph);

		for (T node : newGraph.getNodeList()) {
			@SuppressWarnings("unchecked")
			T newNode = (T) transformer.apply(node);
			newGraph.replaceNode(node, newNode);
		}

		@SuppressWarnings("unchecked")
		Graph<R> g = (Graph<R>) newGraph;
		return g;
	}

	/**
	 * Combines all connected nodes in a graph into one node.
	 * Input graph has to be normalized, i.e. must not contain nodes which are connected to exactly the same set of neighbours
	 * 
	 * @param graph
	 *            input graph
	 * @return new graph
	 */
	public static <T> Graph<IList<T>> combineConnectedNodes(Graph<T> graph) {
		// Prepare initial result
		Graph<IList<T>> result = transformGraph(graph, e -> GapList.create(e));

		// Map each node to the combined node containing it
		Map<T, IList<T>> nodeMap = new HashMap<>();
		// Every node of result is still a single-element list here, as getSingle requires.
		for (IList<T> node : result.getNodeList()) {
			nodeMap.put(node.getSingle(), node);
		}

		Graph<T> g = graph.copy();
		IList<T> nodes = graph.getNodeList();
		// For each edge, the edge and any reverse edge are removed temporarily, combineNodes
		// checks whether the two ends then have identical neighbours, and both edges are restored
		// afterwards.
		for (T srcNode : nodes) {
			IList<T> childNodes = graph.getChildNodes(srcNode, false);
			for (T tgtNode : childNodes) {
				boolean removedSrcTgt = g.removeEdge(srcNode, tgtNode);
				assert removedSrcTgt;
				// Remembered so that only a reverse edge that existed is added back.
				boolean removedTgtSrc = g.removeEdge(tgtNode, srcNode);
				Graph<IList<T>> g2 = combineNodes(g);

				// Check if nodes can be merged into one
				if (isReduced(g, g2, srcNode, tgtNode)) {
					// Apply merged nodes onto result
					Set<Edge<IList<T>>> edges = g2.getEdges();
					for (Edge<IList<T>> edge : edges) {
						IList<T> srcNodes = edge.getStart();
						srcNodes = mergeCombinedNodes(result, nodeMap, srcNodes);

						IList<T> tgtNodes = edge.getEnd();
						tgtNodes = mergeCombinedNodes(result, nodeMap, tgtNodes);
					}
				}

				g.addEdge(srcNode, tgtNode);
				if (removedTgtSrc) {
					g.addEdge(tgtNode, srcNode);
				}
			}
		}
		return result;
	}

	/**
	 * If combineNodes kept the node count, nothing was merged. Otherwise the merge counts only if
	 * a combined node is exactly these two nodes, in either order.
	 */
	static <T> boolean isReduced(Graph<T> g, Graph<IList<T>> g2, T srcNode, T tgtNode) {
		if (g2.getNodeList().size() == g.getNodeList().size()) {
			return false;
		}

		if (g2.hasNode(GapList.create(srcNode, tgtNode))) {
			return true;
		}

		if (g2.hasNode(GapList.create(tgtNode, srcNode))) {
			return true;
		}

		return false;
	}

	/**
	 * Nodes not yet in nodeMap get their own single-element list. All combined nodes of the list
	 * are merged in result into the first one. Returns null for an empty list.
	 */
	static <T> IList<T> mergeCombinedNodes(Graph<IList<T>> result, Map<T, IList<T>> nodeMap, IList<T> nodes) {
		IList<T> merged = null;
		for (T n : nodes) {
			IList<T> mergee = nodeMap.computeIfAbsent(n, e -> {
				return GapList.create(e);
			});
			if (merged == null) {
				merged = mergee;
			}
			else if (mergee != merged) {
				boolean done = result.mergeNode(mergee, merged);
				assert done;
				IList<T> merged2 = merged.copy();
				merged2.addAll(mergee);
				done = result.replaceNode(merged, merged2);
				assert done;
				merged = merged2;
				merged2.forEach(m -> nodeMap.put(m, merged2));
			}
		}
		return merged;
	}

	/**
	 * Combines all nodes in a graph which are connected to exactly the same neighbours.
	 * Self-referencing nodes are ignored.
	 * 
	 * @param graph
	 *            input graph
	 * @return new graph
	 */
	public static <T> Graph<IList<T>> combineNodes(Graph<T> graph) {
		// Nodes with equal parent and child lists are grouped into one list node. Example: if A
		// and B both have parent P and child C, they become the node [A,B].
		List<T> nodes = graph.getNodeList();

		// Determine for all nodes their parent and child nodes
		KeyList<ParentChildNodes<T>> nearNodes = new KeyList.Builder<ParentChildNodes<T>>().build();
		for (int i = 0; i < nodes.size(); i++) {
			T node = nodes.get(i);
			ParentChildNodes<T> nears = new ParentChildNodes<>();
			nears.parentNodes = new HashSet<>(graph.getParentNodes(node, false));
			nears.childNodes = new HashSet<>(graph.getChildNodes(node, false));
			nearNodes.add(nears);
		}
		assert nearNodes.size() == nodes.size();

		// Scan all underlying nodes, create combined nodes (a combined node is an IList of nodes)
		Graph<IList<T>> combinedGraph = new Graph<>();
		// Only the first node of each group gets an entry here; the indices of absorbed nodes stay
		// null.
		IList<IList<T>> combinedNodes = GapList.create();
		combinedNodes.initMult(nodes.size(), null);
		List<T> removedNodes = GapList.create();
		for (int i = 0; i < nodes.size(); i++) {
			ParentChildNodes<T> nears = nearNodes.get(i);
			// Null marks a node already placed in a group. The node's own entry is cleared before
			// searching, so indexOf finds only other nodes.
			if (nears != null) {
				nearNodes.set(i, null);

				// Combine all corresponding nodes together
				T node = nodes.get(i);
				IList<T> combined = GapList.create(node);
				combinedNodes.set(i, combined);
				while (true) {
					int index = nearNodes.indexOf(nears);
					if (index != -1) {
						nearNodes.set(index, null);
						node = nodes.get(index);
						combined.add(node);
						removedNodes.add(node);
					}
					else {
						break;
					}
				}
				combinedGraph.addNode(combined);
			}
		}
		assert combinedNodes.size() == nodes.size();

		// Recreate edges
		Key2Set<Edge<T>, T, T> edges = graph.getEdges();
		// Edges touching an absorbed node are skipped: their index has no entry in combinedNodes,
		// and the group's first node already carries the same neighbours.
		for (Edge<T> edge : edges) {
			T start = edge.getStart();
			T end = edge.getEnd();
			if (!(removedNodes.contains(start) || removedNodes.contains(end))) {
				int startIndex = nodes.indexOf(start);
				int endIndex = nodes.indexOf(end);
				combinedGraph.addEdge(combinedNodes.get(startIndex), combinedNodes.get(endIndex), edge.getData());
			}
		}

		return combinedGraph;
	}

	/**
	 * Combine nodes in a graph whose transformed state is equal onto list of nodes of new graph.
	 * Edges between nodes are kept.
	 * 
	 * @param graph
	 *            existing graph
	 * @param op
	 *            transforming objects of list of nodes is done based on a current node
	 * @return new graph
	 */
	public static <T> Graph<List<T>> combineTransformedNodes(Graph<T> graph, UnaryOperator<T> op) {
		Graph<List<T>> newGraph = new Graph<>();

		// Collect nodes with same transformation
		Key1List<T, T> opNodes = new Key1List.Builder<T, T>().withKey1Map(op).withContent(graph.getNodeList()).build();

		// Each group of nodes with the same op result becomes one list node. Edges touching the
		// group are redirected to the groups of their ends.
		for (T mappedNode : opNodes.getAllKeys1()) {
			List<T> nodes = opNodes.getAllByKey1(mappedNode);
			newGraph.addNode(nodes);

			// Edge(src, dst) might have to be added to (src, dst), (src, dstMap), (srcMap, srcMap)
			// Edge(src, src) might only appear in form (srcMap, srcMap)
			Key2Set<Edge<T>, T, T> edges = graph.getEdges(nodes);
			for (Edge<T> edge : edges) {

				T startNode = op.apply(edge.getStart());
				T endNode = op.apply(edge.getEnd());

				// op must return non-null for every node that has edges, since its result is
				// compared with equals.
				if (startNode.equals(mappedNode)) {
					if (endNode.equals(mappedNode)) {
						newGraph.addEdge(nodes, nodes);
					}
					else {
						List<T> end = opNodes.getAllByKey1(endNode);
						newGraph.addEdge(nodes, end);
					}
				}
				else {
					if (endNode.equals(mappedNode)) {
						List<T> start = opNodes.getAllByKey1(startNode);
						newGraph.addEdge(start, nodes);
					}
					else {
						List<T> start = opNodes.getAllByKey1(startNode);
						List<T> end = opNodes.getAllByKey1(endNode);
						newGraph.addEdge(start, end);
					}
				}
			}
		}

		return newGraph;
	}

	/**
	 * Merge a node (and all connected edges) to another node.
	 * 
	 * @param graph
	 *            input graph in which nodes are merged
	 * @param cutNode
	 *            node to be removed
	 * @param addNode
	 *            node where to transfer connects
	 * @param createSelfRef
	 *            if true, a new self reference is created
	 *            in case an edge does lead from cutNode to addNode
	 */
	public static <T> void mergeNode(Graph<T> graph, T cutNode, T addNode, boolean createSelfRef) {
		// Child edges are recreated before parent edges, and cutNode is removed only at the end,
		// so its edges are still readable while being copied. An edge between cutNode and itself
		// is redirected to addNode.
		List<T> nodes = graph.getChildNodes(cutNode, false);
		// Recreate children edges of cutNode for addNode
		for (T node : nodes) {
			if (!createSelfRef && node.equals(addNode)) {
				continue;
			}
			if (node.equals(cutNode)) {
				node = addNode;
			}
			graph.addEdge(addNode, node);
		}

		nodes = graph.getParentNodes(cutNode, false);
		// Recreate parent edges of cutNode for addNode
		for (T node : nodes) {
			if (!createSelfRef && node.equals(addNode)) {
				continue;
			}
			if (node.equals(cutNode)) {
				node = addNode;
			}
			graph.addEdge(node, addNode);
		}

		// Remove merged node
		graph.removeNode(cutNode);
	}

	/**
	 * Reduce all cycles in the graph to a representative.
	 * This method can be used on connected and non-connected graphs.
	 * 
	 * @param graph
	 *            a graph of type T
	 *            
	 * @return new graph of same length but where each cycle was replaced by an {@link IList} &lt;code&gt;List&lt;T&gt;&lt;/code&gt;
	 */
	public static <T> Graph<IList<T>> reduceCycles(Graph<T> graph) {
		IList<IList<T>> reducedNodes = GapList.create();
		Graph<IList<T>> reducedGraph = new Graph<>();

		// Create cycle nodes
		Map<T, Integer> cycleMap = new HashMap<>();
		// Nodes of the same cycle share one list instance. A node found in several cycles is
		// mapped to the last one.
		int num = graph.getNumCycles();
		for (int i = 0; i < num; i++) {
			Graph<T> cycle = graph.getCycle(i);
			IList<T> cycleNodes = cycle.getNodeList();
			for (T cycleNode : cycleNodes) {
				cycleMap.put(cycleNode, i);
			}
			reducedNodes.add(cycleNodes);
			reducedGraph.addNode(cycleNodes);
		}
		// Create remaining nodes and edges
		for (T node : graph.getNodeList()) {
			Integer index = cycleMap.get(node);
			IList<T> reducedNode;
			if (index != null) {
				reducedNode = reducedNodes.get(index);
			}
			else {
				reducedNode = GapList.create(node);
				reducedGraph.addNode(reducedNode);
			}
			List<T> childNodes = graph.getChildNodes(node, false);
			for (T childNode : childNodes) {
				Integer childIndex = cycleMap.get(childNode);
				IList<T> reducedChildNode;
				// For nodes outside cycles a new, equal single-element list is created per edge.
				// It matches the node added to reducedGraph by equality, not identity.
				if (childIndex == null) {
					reducedChildNode = GapList.create(childNode);
				}
				else {
					reducedChildNode = reducedNodes.get(childIndex);
				}

				if (childIndex != null && childIndex.equals(index)) {
					// Ignore edges inside a cycle (would be self-reference)
				}
				else {
					reducedGraph.addEdge(reducedNode, reducedChildNode);
				}
			}
		}
		return reducedGraph;
	}

	/**
	 * Mode for {@link #createDescendantTree} and {@link #createAncestorTree} methods, describing
	 * how duplicate nodes should be handled.
	 */
	public enum DuplicateMode {
		/** Fail with an error on duplicate node */
		FAIL,

		/** On duplicate node, return <code>null</code> */
		NONE,

		/** On duplicate node, return node without descendants/ancestors */
		NODE,

		/**
		 * On duplicate node, return node with descendants/ancestors (only works if source graph does not have cycles)
		 */
		TREE,

		/**
		 * On duplicate node, if there are no cycles, return node with descendants/ancestors.
		 * Otherwise return node without descendants/ancestors (handle cycles and duplicate nodes as {@link #NODE}).
		 */
		TREE_OR_NODE;
	}

	/**
	 * Create a tree of all descendants of graph starting from node.
	 * While constructing the tree, all nodes of the current path are pushed on a stack,
	 * which is used to detect cycles.
	 * 
	 * @param graph
	 * @param node
	 *            start with this node
	 * @param dupMode
	 *            how to handle duplicate nodes and cycles
	 * @return tree of descendant nodes
	 */
	public static <T> Tree<T> createDescendantTree(Graph<T> graph, T node, DuplicateMode dupMode) {
		return doCreateTree(graph, node, dupMode, true);
	}

	/**
	 * Create a tree of all ancestors of graph starting from node.
	 * While constructing the tree, all nodes of the current path are pushed on a stack,
	 * which is used to detect cycles.
	 * 
	 * @param graph
	 * @param node
	 *            start with this node
	 * @param dupMode
	 *            how to handle duplicate nodes and cycles
	 * @return tree of ancestor nodes
	 */
	public static <T> Tree<T> createAncestorTree(Graph<T> graph, T node, DuplicateMode dupMode) {
		return doCreateTree(graph, node, dupMode, false);
	}

	static <T> Tree<T> doCreateTree(Graph<T> graph, T node, DuplicateMode dupMode, boolean desc) {
		CheckTools.checkNonNull(graph, "graph");
		CheckTools.checkNonNull(node, "node");
		CheckTools.checkNonNull(dupMode, "dupMode");

		Set<T> visited = new HashSet<>();
		IList<T> stack = new KeyList.Builder<T>().withElemSet().build();
		return doCreateTree(graph, node, visited, stack, dupMode, desc);
	}

	/**
	 * visited holds every node seen so far, while stack holds only the current path. A repeated
	 * node that is not on the stack is reached a second time without a cycle. FAIL throws on any
	 * repeated node, including one reached along two paths without a cycle. The NONE and NODE
	 * returns, and the TREE_OR_NODE return on a cycle, happen before anything is pushed, so they
	 * need no pop.
	 */
	static <T> Tree<T> doCreateTree(Graph<T> graph, T node, Set<T> visited, IList<T> stack, DuplicateMode dupMode, boolean desc) {
		// Detect cycles and duplicates
		if (!visited.add(node)) {
			// Duplicate
			if (dupMode == DuplicateMode.FAIL) {
				throw CheckTools.error("Graph has cycles");
			}
			else if (dupMode == DuplicateMode.NONE) {
				return null;
			}
			else if (dupMode == DuplicateMode.NODE) {
				return new Tree<>(node);
			}
			else {
				if (dupMode == DuplicateMode.TREE) {
					// addIfAbsent fails only if the node is already on the current path, which
					// means a cycle.
					if (!stack.addIfAbsent(node)) {
						throw CheckTools.error("Mode TREE not allowed if graph has cycles");
					}
				}
				else if (dupMode == DuplicateMode.TREE_OR_NODE) {
					if (!stack.addIfAbsent(node)) {
						return new Tree<>(node);
					}
				}
				else {
					throw new AssertionError();
				}
			}
		}
		else {
			stack.add(node);
		}

		// Recursively descend
		Tree<T> tree = new Tree<>(node);
		List<T> nodes;
		if (desc) {
			nodes = graph.getChildNodes(node, false);
		}
		else {
			nodes = graph.getParentNodes(node, false);
		}
		boolean reverse = false;
		for (T n : nodes) {
			Tree<T> t = doCreateTree(graph, n, visited, stack, dupMode, desc);
			if (t != null) {
				if (reverse) {
					t.addNode(tree);
				}
				else {
					tree.addNode(t);
				}
			}
		}

		// Remove the path we came so that we can descend in other directions
		stack.removeLast();
		// Each call that reaches this point has pushed exactly one node, which was removed just
		// above.
		return tree;
	}

	/**
	 * Create a graph from certain root node following a certain edge.
	 * The root node is added, and then the edge function is followed from node to node.
	 * 
	 * @param root
	 * @param followFunction
	 * @return new graph from a top root node following edges
	 */
	public static <T> Graph<T> createGraph(T root, Function<T, Collection<T>> followFunction) {
		Graph<T> graph = new Graph<>();
		doCreateGraph(graph, root, followFunction);
		return graph;
	}

	/**
	 * Add node to graph and recursively all nodes and edges reached from it by the follow function.
	 * 
	 * @param graph
	 * @param node
	 * @param followFunction
	 */
	static <T> void doCreateGraph(Graph<T> graph, T node, Function<T, Collection<T>> followFunction) {
		graph.addNode(node);
		// There is no visited set: recursion ends only if followFunction leads to no cycle, and
		// nodes reached along several paths are expanded again.
		Collection<T> children = followFunction.apply(node);
		// TODO recursion may cause stack overflow
		children.forEach(n -> {
			graph.addEdge(node, n);
			doCreateGraph(graph, n, followFunction);
		});
	}

	/**
	 * Fill graph with all nodes and edges formed by extracting elements from a collection of containers.
	 * For each pair of containers which contain each others, a pairwise edge is created.
	 * For each already inspected container this means no edge may be missing, however transitive edges may be present.
	 * 
	 * @param containers
	 * @param extractor
	 *            to extract elements from a container.
	 *            
	 * @return new graph
	 */
	public static <T, E> Graph<T> createGraphFromSets(Collection<T> containers,
			Function<T, Collection<E>> extractor) {
		Graph<T> graph = new Graph<>();

		IList<T> cs = GapList.create(containers);
		// With fewer than two containers the inner loop never runs, so the graph stays empty. The
		// extractor is called again for every pair.
		for (int i = 0; i < cs.size(); i++) {
			T r1 = cs.get(i);
			for (int j = i + 1; j < cs.size(); j++) {
				T r2 = cs.get(j);
				Set<E> s1 = new HashSet<>(extractor.apply(r1));
				Set<E> s2 = new HashSet<>(extractor.apply(r2));
				CollectionTools.SetCompare c = CollectionTools.compareSets(s1, s2);
				// SUBSET means r1's elements are contained in r2's, so the edge goes from the
				// larger container to the smaller. Example: r1 with {a} and r2 with {a,b} give the
				// edge r2 to r1. Other outcomes only add both nodes.
				if (c == CollectionTools.SetCompare.SUBSET) {
					graph.addEdge(r2, r1);
				}
				else if (c == CollectionTools.SetCompare.SUPERSET) {
					graph.addEdge(r1, r2);
				}
				else {
					graph.addNode(r1);
					graph.addNode(r2);
				}
			}
		}

		return graph;
	}

}
