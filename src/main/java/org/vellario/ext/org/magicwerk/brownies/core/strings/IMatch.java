package org.vellario.ext.org.magicwerk.brownies.core.strings;

/**
 * A match in a text: the range from start (inclusive) to end (exclusive).
 */
public interface IMatch {

	/**
	 * Returns the start of the match.
	 */
	int getStart();

	/**
	 * Returns the end of the match (exclusive).
	 */
	int getEnd();
}
