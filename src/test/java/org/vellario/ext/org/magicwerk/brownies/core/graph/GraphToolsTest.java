/*
 * Checks graph utilities on small string graphs written as edge texts. It covers start and end
 * nodes, edge removal and reversal, node merging, set operations, grouping of nodes into combined
 * nodes, cycle reduction, trees unfolded from one node, graph creation from a successor function
 * or from sets, and a rule-based modifier. The graph helper builds each input, and edges reduces a
 * graph to a set of start>end texts, so edge order does not matter; node order is checked through
 * getNodeList.
 */
package org.vellario.ext.org.magicwerk.brownies.core.graph;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.testng.annotations.Test;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Tree;
import org.vellario.ext.org.magicwerk.brownies.core.function.Predicates;
import org.vellario.ext.org.magicwerk.brownies.core.graph.Graph.Edge;
import org.vellario.ext.org.magicwerk.brownies.core.graph.GraphTools.DuplicateMode;

public class GraphToolsTest {

	/** Creates a graph from edges "a>b" and nodes "a". */
	static Graph<String> graph(String... edges) {
		Graph<String> g = new Graph<>();
		for (String edge : edges) {
			// A text without > is a lone node; that is how isolated nodes such as e are added.
			String[] nodes = edge.split(">");
			if (nodes.length == 1) {
				g.addNode(nodes[0]);
			} else {
				g.addEdge(nodes[0], nodes[1]);
			}
		}
		return g;
	}

	static Set<String> edges(Graph<?> g) {
		return g.getEdges().stream().map(e -> e.getStart() + ">" + e.getEnd()).collect(Collectors.toSet());
	}

	static Set<String> set(String... elems) {
		return Set.of(elems);
	}

	static String format(Tree<String> tree) {
		// Prints a tree as value(child,child), leaving out the parentheses for leaves.
		String children = tree.getChildNodes().stream().map(GraphToolsTest::format).collect(Collectors.joining(","));
		return tree.getValue() + (children.isEmpty() ? "" : "(" + children + ")");
	}

	@Test
	public void testQueriesAndEdits() {
		// c>c is a self loop, so c always has an incoming edge; e has no edges at all, which makes
		// it both a start and an end node.
		Graph<String> g = graph("a>b", "b>c", "c>d", "b>d", "a>d", "c>c", "e");
		assertEquals(GraphTools.getStartNodes(g), set("a", "e"));
		assertEquals(GraphTools.getEndNodes(g), set("d", "e"));
		GraphTools.removeSelfReferences(g);
		// Once the self loop is gone, b>d and a>d are dropped because the longer path a>b>c>d
		// connects the same nodes.
		GraphTools.removeShorterPaths(g);
		assertEquals(edges(g), set("a>b", "b>c", "c>d"));
		GraphTools.makeReverse(g);
		assertEquals(edges(g), set("b>a", "c>b", "d>c"));
		GraphTools.makeBidi(g);
		assertEquals(edges(g), set("b>a", "c>b", "d>c", "a>b", "b>c", "c>d"));

		// Merging c into a moves c's edges onto a: b>c, c>b, c>d and d>c become b>a, a>b, a>d and
		// d>a, and c leaves the node list.
		GraphTools.mergeNode(g, "c", "a", false);
		assertEquals(edges(g), set("b>a", "a>b", "d>a", "a>d"));
		assertEquals(g.getNodeList(), Arrays.asList("a", "b", "d", "e"));
		Graph<String> g2 = graph("x>y", "y>z");
		// Here the edge x>y between the two merged nodes becomes the self loop x>x, and y>z
		// becomes x>z.
		GraphTools.mergeNode(g2, "y", "x", true);
		assertEquals(edges(g2), set("x>z", "x>x"));
	}

	@Test
	public void testSetOperations() {
		Graph<String> g1 = graph("a>b", "b>c");
		// Edge data is put on a>b to check below that it is carried into the converted graph.
		g1.getEdges().getAllByKey1("a").iterator().next().setData(1);
		Graph<String> g2 = graph("b>c", "c>d", "x");
		// The union keeps the nodes of both graphs, including the lone x, in first-seen order.
		Graph<String> union = GraphTools.union(g1, g2);
		assertEquals(edges(union), set("a>b", "b>c", "c>d"));
		assertEquals(union.getNodeList(), Arrays.asList("a", "b", "c", "d", "x"));
		Graph<String> intersect = GraphTools.intersect(g1, g2);
		assertEquals(edges(intersect), set("b>c"));
		// The intersection keeps only b and c, the nodes that are in both graphs.
		assertEquals(intersect.getNodeList().size(), 2);

		// minus removes g2's edges from g1. With false, all of g1's nodes stay; with true, nodes
		// that appear in g2 go as well, which leaves only a. g1 itself is not changed.
		Graph<String> minus = GraphTools.minus(false, g1, g2);
		assertEquals(edges(minus), set("a>b"));
		assertEquals(minus.getNodeList(), Arrays.asList("a", "b", "c"));
		minus = GraphTools.minus(true, g1, g2);
		assertEquals(edges(minus), set());
		assertEquals(minus.getNodeList(), Arrays.asList("a"));
		assertEquals(edges(g1), set("a>b", "b>c"));

		// convert maps node values and keeps edge data.
		Graph<String> converted = GraphTools.convert(g1, String::toUpperCase);
		assertEquals(edges(converted), set("A>B", "B>C"));
		assertEquals(converted.getEdges().getAllByKey1("A").iterator().next().getData(), 1);
		assertEquals(edges(GraphTools.transformGraph(g1, s -> s + s)), set("aa>bb", "bb>cc"));
	}

	@Test
	public void testCombineAndCycles() {
		// Nodes with the same neighbours are grouped: a and b both come from p and lead to c, so
		// they become the node [a, b].
		Graph<String> g = graph("p>a", "p>b", "a>c", "b>c");
		assertEquals(edges(GraphTools.combineNodes(g)), set("[p]>[a, b]", "[a, b]>[c]"));
		// The Graph variant joins group members with a line break instead of printing a list.
		assertEquals(edges(GraphTools.combineNodesGraph(g)), set("p>a\nb", "a\nb>c"));
		// neighbours added in another order
		assertEquals(edges(GraphTools.combineNodes(graph("A>X", "A>Y", "B>Y", "B>X"))), set("[A, B]>[X, Y]"));
		// combineConnectedNodes also groups a and b, although the edge a>b gives them different
		// neighbours.
		assertEquals(edges(GraphTools.combineConnectedNodes(graph("x>a", "x>b", "a>y", "b>y", "a>b"))),
				set("[x]>[a, b]", "[a, b]>[y]"));
		// several merges into the same node
		Graph<String> clique = graph("x>a", "x>b", "x>c", "a>y", "b>y", "c>y", "a>b", "b>a", "b>c", "c>b", "a>c", "c>a");
		// In a clique, each connected pair is merged in turn into the same group, which ends as
		// the single node [a, b, c].
		assertEquals(edges(GraphTools.combineConnectedNodes(clique)), set("[x]>[a, b, c]", "[a, b, c]>[y]"));
		// Nodes whose transformed values match, here by first character, are grouped; a1>a2
		// becomes a self loop on [a1, a2], and b1 and c1 form single-member groups.
		assertEquals(edges(GraphTools.combineTransformedNodes(graph("a1>b1", "a2>b1", "b1>c1", "a1>a2"), s -> s.substring(0, 1))),
				set("[a1, a2]>[b1]", "[b1]>[c1]", "[a1, a2]>[a1, a2]"));

		// Each cycle collapses into one node and the isolated e stays, which gives 3 nodes with
		// one edge between the two cycle nodes.
		Graph<String> cycles = graph("a>b", "b>a", "b>c", "c>d", "d>c", "e");
		Graph<?> reduced = GraphTools.reduceCycles(cycles);
		assertEquals(edges(reduced), set("[a, b]>[c, d]"));
		assertEquals(reduced.getNodeList().size(), 3);
		assertEquals(edges(GraphTools.reduceCyclesGraph(cycles)), set("a\nb>c\nd"));
	}

	@Test
	public void testTrees() {
		Graph<String> g = graph("a>b", "a>c", "b>d", "c>d", "d>e");
		// d is reached from a through both b and c. FAIL rejects this, NONE shows d only the first
		// time, NODE repeats d without its children, and TREE repeats its whole subtree.
		expectThrows(IllegalArgumentException.class, () -> GraphTools.createDescendantTree(g, "a", DuplicateMode.FAIL));
		assertEquals(format(GraphTools.createDescendantTree(g, "a", DuplicateMode.NONE)), "a(b(d(e)),c)");
		assertEquals(format(GraphTools.createDescendantTree(g, "a", DuplicateMode.NODE)), "a(b(d(e)),c(d))");
		assertEquals(format(GraphTools.createDescendantTree(g, "a", DuplicateMode.TREE)), "a(b(d(e)),c(d(e)))");
		// The ancestor tree follows edges backwards, so the shared ancestor a appears under both b
		// and c.
		assertEquals(format(GraphTools.createAncestorTree(g, "e", DuplicateMode.TREE_OR_NODE)), "e(d(b(a),c(a)))");

		Graph<String> cycle = graph("a>b", "b>a");
		// On a cycle TREE throws, while TREE_OR_NODE shows the repeated a as a leaf and stops.
		expectThrows(IllegalArgumentException.class, () -> GraphTools.createDescendantTree(cycle, "a", DuplicateMode.TREE));
		assertEquals(format(GraphTools.createDescendantTree(cycle, "a", DuplicateMode.TREE_OR_NODE)), "a(b(a))");
	}

	@Test
	public void testCreateGraph() {
		// Successors are followed from 1, where n < 3 gives n+1 and n+2: 1 yields 2 and 3, 2
		// yields 3 and 4, and 3 and 4 yield nothing.
		Graph<Integer> g = GraphTools.createGraph(1, n -> n < 3 ? Arrays.asList(n + 1, n + 2) : List.of());
		assertEquals(edges(g), set("1>2", "1>3", "2>3", "2>4"));
		// Edges run from each string to every other string whose characters it strictly contains:
		// abc>ab, abc>a, ab>a; x shares nothing and stays an unconnected node.
		Graph<String> sets = GraphTools.createGraphFromSets(Arrays.asList("ab", "a", "abc", "x"),
				s -> s.chars().boxed().collect(Collectors.toList()));
		assertEquals(edges(sets), set("ab>a", "abc>ab", "abc>a"));
		assertEquals(sets.getNodeList().size(), 4);
	}

	@Test
	public void testModifier() {
		Graph<String> g = graph("a>b", "b>c", "c>d");
		g.getEdges().getAllByKey1("a").iterator().next().setData(1);
		// In the result, c>d has become c>e, source a has become x, b>c is gone after its
		// destination c was mapped to null, and every remaining node is upper-cased; the data of
		// a>b stays on X>B.
		GraphTools.GraphModifier<String> mod = new GraphTools.GraphModifier<>();
		mod.getEdgeTransfomers().add(e -> e.getStart().equals("c") ? new Edge<>("c", "e") : e);
		mod.getSrcTransformers().add(Predicates.is("a"), s -> "x");
		mod.getDstTransformers().add(Predicates.is("c"), s -> null);
		mod.getNodeTransformers().add(s -> s != null, String::toUpperCase);
		Graph<String> modified = mod.modify(g);
		assertEquals(edges(modified), set("X>B", "C>E"));
		assertEquals(modified.getEdges().getAllByKey1("X").iterator().next().getData(), 1);
	}
}
