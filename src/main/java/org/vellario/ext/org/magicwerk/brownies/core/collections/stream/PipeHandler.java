/*
 * One pipe stage, which gets its source and target through a PipeData.
 */
package org.vellario.ext.org.magicwerk.brownies.core.collections.stream;

public interface PipeHandler<T> {

	public void handle(PipeData<T> data);

}
