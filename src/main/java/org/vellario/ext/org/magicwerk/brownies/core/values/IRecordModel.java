package org.vellario.ext.org.magicwerk.brownies.core.values;

import org.vellario.ext.org.magicwerk.brownies.core.types.Type;

/**
 * A record: a list of named and typed values.
 */
public interface IRecordModel {

	/**
	 * Returns the number of values.
	 */
	int getNumElems();

	/**
	 * Returns the name of the value at the index.
	 */
	String getName(int index);

	/**
	 * Returns the type of the value at the index.
	 */
	Type<?> getType(int index);

	/**
	 * Returns the value at the index.
	 */
	Object getObject(int index);
}
