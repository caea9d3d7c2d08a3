package org.vellario.ext.org.magicwerk.brownies.core.collections;

import java.util.function.Consumer;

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
}
