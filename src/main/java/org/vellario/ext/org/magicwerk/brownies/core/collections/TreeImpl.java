package org.vellario.ext.org.magicwerk.brownies.core.collections;

import java.util.Iterator;
import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;

/**
 * Base of the tree types: a node holds a value and a list of child nodes, and knows its parent.
 *
 * @param <K> type of node keys (used by {@link MapTree})
 * @param <V> type of node values
 * @param <T> type of the nodes themselves
 */
public abstract class TreeImpl<K, V, T extends TreeImpl<K, V, T>> {

	V value;
	/**
	 * This is null for a root and for nodes detached by removeChildren or removeValueIf.
	 */
	T parent;
	/**
	 * Children keep the order in which they were added.
	 */
	IList<T> children = GapList.create();

	TreeImpl(V value) {
		this.value = value;
	}

	/**
	 * Returns the value of this node.
	 */
	public V getValue() {
		return value;
	}

	/**
	 * Sets the value of this node.
	 */
	public void setValue(V value) {
		this.value = value;
	}

	/**
	 * Returns true if this node has no parent.
	 */
	public boolean isRoot() {
		return parent == null;
	}

	/**
	 * Returns the child nodes (read-only).
	 */
	public IList<T> getChildNodes() {
		return children.unmodifiableList();
	}

	/**
	 * Returns the values of the child nodes.
	 */
	public IList<V> getChildValues() {
		return children.map(TreeImpl::getValue);
	}

	/**
	 * Returns the number of child nodes.
	 */
	public int getNumChildren() {
		return children.size();
	}

	/**
	 * Returns the first child node, null if there is none.
	 */
	public T getFirstChild() {
		return children.peek();
	}

	/**
	 * Returns the depth of the tree below this node: 1 for a node without children.
	 */
	public int getMaxDepth() {
		// Example: a node whose only child has one child without children gives 3.
		int depth = 0;
		for (T child : children) {
			depth = Math.max(depth, child.getMaxDepth());
		}
		return depth + 1;
	}

	/**
	 * Adds the node as last child of this node, removing it from its former parent.
	 *
	 * @return the added node
	 */
	@SuppressWarnings("unchecked")
	public T addNode(T node) {
		// The node is detached from its former parent first, so it is never the child of two
		// nodes. Adding a child of this node again moves it to the end.
		if (node.parent != null) {
			node.parent.children.remove(node);
		}
		// This cast relies on each subclass giving its own type as T, as Tree and MapTree do.
		node.parent = (T) this;
		children.add(node);
		return node;
	}

	/**
	 * Removes all child nodes.
	 */
	public void removeChildren() {
		// Parents are cleared so the removed nodes report isRoot as true.
		children.forEach(child -> child.parent = null);
		children.clear();
	}

	/**
	 * Removes the nodes below this node whose value matches the predicate, each with the nodes below it.
	 *
	 * @return true if a node has been removed
	 */
	public boolean removeValueIf(Predicate<? super V> predicate) {
		boolean removed = false;
		// Removal goes through the iterator so the list can change while it is being looped over.
		for (Iterator<T> iter = children.iterator(); iter.hasNext();) {
			T child = iter.next();
			// The value of this node itself is never tested. The nodes below a removed node are
			// removed with it, not tested.
			if (predicate.test(child.value)) {
				child.parent = null;
				iter.remove();
				removed = true;
			} else {
				// Using |= still runs the recursion after an earlier removal.
				removed |= child.removeValueIf(predicate);
			}
		}
		return removed;
	}
}
