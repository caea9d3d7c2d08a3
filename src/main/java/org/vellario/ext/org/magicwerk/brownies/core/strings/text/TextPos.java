package org.vellario.ext.org.magicwerk.brownies.core.strings.text;

/**
 * A position in a text made of lines: row and column, both starting at 0.
 */
public class TextPos {

	/**
	 * Both fields are final, so a position never changes once created.
	 */
	final int row;
	final int col;

	/**
	 * Creates a position.
	 */
	public TextPos(int row, int col) {
		this.row = row;
		this.col = col;
	}

	/**
	 * Returns the row.
	 */
	public int getRow() {
		return row;
	}

	/**
	 * Returns the column.
	 */
	public int getCol() {
		return col;
	}
}
