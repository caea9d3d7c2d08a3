package org.vellario.ext.org.magicwerk.brownies.core.strings;

/**
 * A line of text which knows its row and the source it was read from.
 */
public interface ILine extends CharSequence {

	/**
	 * Returns the source of the line (e.g. a file name), may be null.
	 */
	Object getSource();

	/**
	 * Returns the row of the line in its source (starting at 0).
	 */
	int getRow();
}
