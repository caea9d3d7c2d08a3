package org.vellario.ext.org.magicwerk.brownies.core.collections.stream;

/** A stream handler as used with a StreamEngine.
 *
 */
public interface StreamHandler<T> {
	/**
	 * Called in each engine round until the values given to it are used up. Values that are read
	 * but neither written nor unread are dropped.
	 */
	void handle(StreamData<T> stream);
}
