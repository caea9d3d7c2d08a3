package org.vellario.ext.org.magicwerk.brownies.core.collections.stream;

import java.util.Optional;

/**
 * Buffer-backed access for StreamHandlers. read may pull further values from the source when the
 * buffer is empty.
 */
public interface StreamData<T> {

	/** Read first available value from stream buffer, otherwise take first
	 * value from source.
	 *
	 * @return first element or empty if no elements are available
	 */
	public Optional<T> read();

	/** Write a new value into stream buffer.
	 *
	 * @param val value to add
	 */
	public void write(T val);

	/** Unread a value, i.e. add it back to stream buffer.
	 *
	 * @param val value to add
	 */
	public void unread(T val);
}
