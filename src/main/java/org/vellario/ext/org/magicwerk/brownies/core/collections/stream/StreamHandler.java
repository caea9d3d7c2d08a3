package org.vellario.ext.org.magicwerk.brownies.core.collections.stream;

/** A stream handler as used with a StreamEngine.
 *
 */
public interface StreamHandler<T> {
	/**
	 * Called once per engine round. Values that are read but neither written nor unread are
	 * dropped.
	 */
	void handle(StreamData<T> stream);
}
