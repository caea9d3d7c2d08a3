/*
 * Read and write side that a pipe stage uses: it reads entries or values from its source and
 * writes them to its target.
 */
package org.vellario.ext.org.magicwerk.brownies.core.collections.stream;

public interface PipeData<T> {

	// TBD: exception if end reached?
	public PipeEntry<T> read();

	public T readValue();

	public void unreadValue(T val);

	public void unread(PipeEntry<T> entry);

	public void write(PipeEntry<T> entry);

	public void writeValue(T val);

	public void copy();

	public void skip();

}
