package org.vellario.ext.org.magicwerk.brownies.core.collections;

import java.util.Objects;

/**
 * A tree whose nodes hold values.
 *
 * @param <V> type of node values
 */
public class Tree<V> extends TreeImpl<Void, V, Tree<V>> {

	/**
	 * Creates a root node without value.
	 */
	public Tree() {
		super(null);
	}

	/**
	 * Creates a root node with the value.
	 */
	public Tree(V value) {
		super(value);
	}

	/**
	 * Adds a new child node with the value.
	 *
	 * @return the new node
	 */
	public Tree<V> addNode(V value) {
		return addNode(new Tree<>(value));
	}

	/**
	 * Returns the first node in pre-order (this node first) whose value equals the value, null if there is none.
	 */
	public Tree<V> getNodeByValue(V value) {
		// Objects.equals lets a null value find a node with a null value, such as a root made by
		// Tree().
		if (Objects.equals(this.value, value)) {
			return this;
		}
		// Children are searched in order, so a match below an earlier child wins over a later
		// child.
		for (Tree<V> child : children) {
			Tree<V> node = child.getNodeByValue(value);
			if (node != null) {
				return node;
			}
		}
		return null;
	}
}
