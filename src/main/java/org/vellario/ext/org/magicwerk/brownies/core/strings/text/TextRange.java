package org.vellario.ext.org.magicwerk.brownies.core.strings.text;

/**
 * A range in a text made of lines, from a start to an end position.
 */
public class TextRange {

	final TextPos start;
	final TextPos end;

	/**
	 * Creates a range.
	 */
	public TextRange(TextPos start, TextPos end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * Returns the start position.
	 */
	public TextPos getStart() {
		return start;
	}

	/**
	 * Returns the end position.
	 */
	public TextPos getEnd() {
		return end;
	}

	/**
	 * Returns the number of rows the range touches.
	 */
	public int getNumRows() {
		// E.g. rows 2 to 5 give 4; a range on one row gives 1.
		return end.getRow() - start.getRow() + 1;
	}
}
