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
		return addNode(new MapTree<>(key, value));
	}

	/**
	 * Returns a copy of the tree below this node: new nodes with the same keys and values.
	 */
	public MapTree<K, V> copy() {
		MapTree<K, V> copy = new MapTree<>(key, value);
		for (MapTree<K, V> child : children) {
			copy.addNode(child.copy());
		}
		return copy;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
