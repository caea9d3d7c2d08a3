package org.vellario.ext.org.magicwerk.brownies.core.collections;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;

/**
 * Tool methods for trees.
 */
public class TreeTools {

	/**
	 * Calls the consumer for the node and all nodes below it, in pre-order (parents before their children).
	 */
	@SuppressWarnings("unchecked")
	public static <T extends TreeImpl<?, ?, ?>> void traverse(T node, Consumer<T> consumer) {
		// The cast relies on every node below having the same node type T.
		consumer.accept(node);
		for (Object child : node.getChildNodes()) {
			traverse((T) child, consumer);
		}
	}

	/**
	 * Returns the number of nodes below the node (the node itself not counted) whose value matches the predicate.
	 * The predicate takes any value, so it also fits a tree whose values change type while it is traversed.
	 */
	public static int count(TreeImpl<?, ?, ?> node, Predicate<Object> predicate) {
		// Example: a node with two matching children, each with one matching child, gives 4. The
		// node itself is not tested.
		int count = 0;
		for (TreeImpl<?, ?, ?> child : node.getChildNodes()) {
			if (predicate.test(child.getValue())) {
				count++;
			}
			// The search also descends below matching children.
			count += count(child, predicate);
		}
		return count;
	}

	/**
	 * Creates a tree with a single path through the values: the first value is the root, each further value the only
	 * child of the one before. Without values, the tree is a root without value.
	 */
	public static <V> Tree<V> createTree(List<V> values) {
		// An empty list gives a root with null value. The list [a, b, c] gives a with only child
		// b, whose only child is c.
		Tree<V> root = new Tree<>();
		Tree<V> node = null;
		for (V value : values) {
			// The first value goes into the root rather than into a new node.
			if (node == null) {
				root.setValue(value);
				node = root;
			} else {
				node = node.addNode(value);
			}
		}
		return root;
	}

	/**
	 * Creates a tree holding the elements: the splitter returns for each element the keys of the path from the root
	 * (a node without key and value) to the node holding the element. Nodes on the path are created as needed, without
	 * value.
	 */
	public static <E, K> MapTree<K, E> createMapTree(Collection<E> elems, ISplitter<E, K> splitter) {
		// The root has null key and null value.
		MapTree<K, E> root = new MapTree<>();
		for (E elem : elems) {
			MapTree<K, E> node = root;
			for (K key : splitter.split(elem)) {
				// An existing child with an equal key is reused, so paths split as [a, b] and [a,
				// c] share node a.
				MapTree<K, E> child = node.getChildNodes().getIf(n -> ObjectTools.equals(n.getKey(), key));
				node = (child != null) ? child : node.addNode(key, null);
			}
			// An element with the same path as an earlier one replaces its value. An empty split
			// stores the element on the root.
			node.setValue(elem);
		}
		return root;
	}

	/**
	 * Merges the values of the tree add into tree, which is changed: a node of add is joined with the child node of
	 * the same value, or added as new child if there is none; the nodes below it are merged the same way.
	 *
	 * @param addRoot	true to merge the root of add into the children of the root of tree, false to join both roots
	 * 					(only the children of add are merged)
	 */
	public static <V> void merge(Tree<V> tree, Tree<V> add, boolean addRoot) {
		// With addRoot true, the root of add itself becomes (or joins) a child of the root of
		// tree.
		if (addRoot) {
			mergeNode(tree, add);
		} else {
			add.getChildNodes().forEach(child -> mergeNode(tree, child));
		}
	}

	static <V> void mergeNode(Tree<V> parent, Tree<V> add) {
		// The first child with an equal value is joined. Nodes of add are never moved; new nodes
		// are made with their values, so add is left unchanged.
		Tree<V> node = parent.getChildNodes().getIf(n -> ObjectTools.equals(n.getValue(), add.getValue()));
		if (node == null) {
			node = parent.addNode(add.getValue());
		}
		for (Tree<V> child : add.getChildNodes()) {
			mergeNode(node, child);
		}
	}

	/**
	 * Returns a reduced copy of the tree: each chain of nodes with only one child each becomes one node, whose key and
	 * value are the lists of the keys and values of the chain (starting with the node which has one child, ending
	 * with the first node which does not). Other nodes get lists with their own key and value.
	 *
	 * @param reduceRoot	true to reduce the root with its child too, false to keep it a node of its own
	 */
	public static <K, V> MapTree<IList<K>, IList<V>> reduce(MapTree<K, V> tree, boolean reduceRoot) {
		// Example: a with only child b, whose only child c has children d and e. reduce(a, true)
		// gives [a, b, c] with children [d] and [e]. With false it gives [a] with child [b, c],
		// whose children are [d] and [e].
		IList<K> keys = GapList.create(tree.getKey());
		IList<V> values = GapList.create(tree.getValue());
		MapTree<K, V> node = tree;
		// reduceRoot applies only to the top call; recursive calls always pass true.
		while (reduceRoot && node.getNumChildren() == 1) {
			node = node.getFirstChild();
			keys.add(node.getKey());
			values.add(node.getValue());
		}
		MapTree<IList<K>, IList<V>> reduced = new MapTree<>(keys, values);
		// The children come from the last node of the chain.
		for (MapTree<K, V> child : node.getChildNodes()) {
			reduced.addNode(reduce(child, true));
		}
		return reduced;
	}
}
