package org.vellario.ext.org.magicwerk.brownies.core.strings;

/**
 * A match in a text.
 */
public class Match implements IMatch {

	final int start;
	final int end;

	Match(int start, int end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * Creates a match of the text from start to end, an end of -1 stands for the end of the text.
	 */
	public static Match of(CharSequence text, int start, int end) {
		// Only -1 is replaced, e.g. of("abc", 1, -1) gives the range 1 to 3; other values are kept
		// unchecked.
		return new Match(start, (end == -1) ? text.length() : end);
	}

	@Override
	public int getStart() {
		return start;
	}

	@Override
	public int getEnd() {
		return end;
	}
}
