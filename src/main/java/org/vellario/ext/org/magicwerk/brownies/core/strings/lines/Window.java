package org.vellario.ext.org.magicwerk.brownies.core.strings.lines;

/**
 * Window of lines around a match: the number of lines before and after it which are returned too.
 */
public class Window {

	final int before;
	final int after;

	/**
	 * Creates a window.
	 *
	 * @param before	number of lines before the match
	 * @param after		number of lines after the match
	 */
	public Window(int before, int after) {
		// E.g. 2 before and 1 after cover 4 lines around a match on a single line.
		this.before = before;
		this.after = after;
	}
}
