package org.vellario.ext.org.magicwerk.brownies.core.collections;

import java.util.Objects;
import java.util.function.Consumer;

import org.vellario.ext.org.magicwerk.brownies.collections.IList;

/**
 * Tool methods for trees.
 */
public class TreeTools {

	/**
	 * Calls the consumer for the node and all nodes below it, in pre-order (parents before their children).
	 */
	@SuppressWarnings("unchecked")
	public static <T extends TreeImpl<?, ?, ?>> void traverse(T node, Consumer<T> consumer) {
		consumer.accept(node);
		for (Object child : node.getChildNodes()) {
			traverse((T) child, consumer);
		}
	}

	/**
	 * Returns a tree which is a chain of the values: the first is the root, each further value the only child of
	 * the one before. An empty list gives a root without value.
	 */
	public static <V> Tree<V> createTree(IList<V> values) {
		Tree<V> root = new Tree<>(values.isEmpty() ? null : values.get(0));
		Tree<V> node = root;
		for (int i = 1; i < values.size(); i++) {
			node = node.addNode(values.get(i));
		}
		return root;
	}

	/**
	 * Merges a copy of the nodes of the tree add into tree: a node whose value equals the value of a child at the
	 * same place is joined with this child, the others are added.
	 *
	 * @param asChild if true, the root of add is merged as a child of tree, otherwise it is joined with the root of tree
	 */
	public static <V> void merge(Tree<V> tree, Tree<V> add, boolean asChild) {
		if (asChild) {
			Tree<V> node = tree.children.getIf(c -> Objects.equals(c.getValue(), add.getValue()));
			merge((node != null) ? node : tree.addNode(add.getValue()), add, false);
		} else {
			for (Tree<V> child : add.children) {
				merge(tree, child, true);
			}
		}
	}
}
