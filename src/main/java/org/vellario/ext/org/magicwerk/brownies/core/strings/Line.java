/*
 * Holds a line's text with its row and optional source, and answers every CharSequence call by
 * delegating to that text.
 */
package org.vellario.ext.org.magicwerk.brownies.core.strings;

/**
 * A line of text with its row and source.
 */
public class Line implements ILine {

	final Object source;
	final int row;
	final String text;

	/**
	 * Creates a line without source.
	 */
	public Line(int row, String text) {
		this(null, row, text);
	}

	/**
	 * Only this constructor sets a source; TokenLine uses it, while the public constructor passes
	 * null.
	 */
	Line(Object source, int row, String text) {
		this.source = source;
		this.row = row;
		this.text = text;
	}

	@Override
	public Object getSource() {
		return source;
	}

	@Override
	public int getRow() {
		return row;
	}

	@Override
	public int length() {
		return text.length();
	}

	@Override
	public char charAt(int index) {
		return text.charAt(index);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return text.subSequence(start, end);
	}

	@Override
	public String toString() {
		return text;
	}
}
