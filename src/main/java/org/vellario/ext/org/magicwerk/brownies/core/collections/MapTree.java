package org.vellario.ext.org.magicwerk.brownies.core.collections;

/**
 * A tree whose nodes hold a key and a value.
 *
 * @param <K> type of node keys
 * @param <V> type of node values
 */
public class MapTree<K, V> extends TreeImpl<K, V, MapTree<K, V>> {

	K key;

	/**
	 * Creates a root node without key and value.
	 */
	public MapTree() {
		// A root made here has key and value null, which toString shows as "null=null".
		super(null);
	}

	/**
	 * Creates a root node with key and value.
	 */
	public MapTree(K key, V value) {
		super(value);
		this.key = key;
	}

	/**
	 * Returns the key of this node.
	 */
	public K getKey() {
		return key;
	}

	/**
	 * Adds a new child node with key and value.
	 *
	 * @return the new node
	 */
	public MapTree<K, V> addNode(K key, V value) {
		// addNode of TreeImpl sets the parent, so the new node becomes a child of this node.
		return addNode(new MapTree<>(key, value));
	}

	/**
	 * Returns a copy of the tree below this node: new nodes with the same keys and values.
	 */
	public MapTree<K, V> copy() {
		// The copy is a new root. Its keys and values are the same objects as in this tree; only
		// the nodes are new.
		MapTree<K, V> copy = new MapTree<>(key, value);
		for (MapTree<K, V> child : children) {
			copy.addNode(child.copy());
		}
		return copy;
	}

	/**
	 * Returns the node as "key=value" followed by the nodes below it, each on a line of its own, indented by two spaces
	 * per level.
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		append(buf, "");
		return buf.toString();
	}

	/**
	 * Example: a=1 with children b=2 and c=3 gives "a=1\n  b=2\n  c=3". The newline goes before
	 * each child, so there is no trailing newline.
	 */
	void append(StringBuilder buf, String indent) {
		buf.append(indent).append(key).append('=').append(value);
		for (MapTree<K, V> child : children) {
			buf.append('\n');
			child.append(buf, indent + "  ");
		}
	}
}
