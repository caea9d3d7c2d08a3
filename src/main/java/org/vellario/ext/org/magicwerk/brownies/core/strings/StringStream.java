package org.vellario.ext.org.magicwerk.brownies.core.strings;

/**
 * Reads a string character by character. As a CharSequence, it is the part of the string not read yet. A mark
 * remembers a position, so the text read since then can be retrieved.
 */
public class StringStream implements CharSequence {

	private final String str;
	private int pos;
	/**
	 * Starts at 0, so marked() before any mark() returns everything read so far.
	 */
	private int mark;

	/**
	 * Creates a stream reading the string from its start.
	 */
	public StringStream(String str) {
		this.str = str;
	}

	/**
	 * Reads the next character, returns -1 at the end.
	 */
	public int readChar() {
		// The char is returned as int so -1 can mark the end.
		return (pos < str.length()) ? str.charAt(pos++) : -1;
	}

	/**
	 * Skips the number of characters.
	 */
	public void move(int num) {
		// Moving past the end stops at the end.
		pos = Math.min(pos + num, str.length());
	}

	/**
	 * Marks the current position.
	 */
	public void mark() {
		mark = pos;
	}

	/**
	 * Returns the number of characters read since the mark.
	 */
	public int markLength() {
		return pos - mark;
	}

	/**
	 * Returns the text read since the mark.
	 */
	public String marked() {
		return marked(0);
	}

	/**
	 * Returns the text read since the mark, with its end moved by offset (e.g. -1 to leave out the last character).
	 */
	public String marked(int offset) {
		// E.g. after reading "abc" since the mark, marked(-1) gives "ab".
		return str.substring(mark, pos + offset);
	}

	/**
	 * Returns whether the unread text starts with the prefix.
	 */
	public boolean startsWith(String prefix) {
		return str.startsWith(prefix, pos);
	}

	/**
	 * Returns the index (in the unread text) of the first of the characters, -1 if there is none.
	 */
	public int indexOfAny(String chars) {
		// The result is relative to pos, e.g. unread "a;b" and chars ";" give 1.
		for (int i = pos; i < str.length(); i++) {
			if (chars.indexOf(str.charAt(i)) != -1) {
				return i - pos;
			}
		}
		return -1;
	}

	/**
	 * Returns the unread text from the index.
	 */
	public String substring(int start) {
		// start is relative to the unread text, not to the whole string.
		return str.substring(pos + start);
	}

	/**
	 * Returns the unread text from start to end.
	 */
	public String substring(int start, int end) {
		return str.substring(pos + start, pos + end);
	}

	@Override
	public int length() {
		// The length shrinks as characters are read.
		return str.length() - pos;
	}

	@Override
	public char charAt(int index) {
		return str.charAt(pos + index);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		return substring(start, end);
	}

	@Override
	public String toString() {
		return substring(0);
	}
}
