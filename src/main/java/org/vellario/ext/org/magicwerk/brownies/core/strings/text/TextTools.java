package org.vellario.ext.org.magicwerk.brownies.core.strings.text;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.collections.helper.GapLists;

/**
 * Tool methods for texts made of lines. Lines end with "\n", "\r\n" or "\r".
 */
public class TextTools {

	/**
	 * Splits the text into lines, without end of line characters. A text ending with a line end gives no empty last
	 * line.
	 */
	public static IList<String> splitLines(String text) {
		// String.lines splits on "\n", "\r" and "\r\n"; an empty text gives an empty list, and
		// "a\n\nb" gives three lines with an empty middle one.
		return text.lines().collect(GapLists.toGapList());
	}

	/**
	 * Joins the lines with "\n".
	 */
	public static String joinLines(Collection<String> lines) {
		return String.join("\n", lines);
	}

	/**
	 * Iterates over the lines of a text.
	 */
	public static class LineIterator implements Iterable<String>, Iterator<String> {

		private final String text;
		private int pos;
		private boolean includeEol = true;

		/**
		 * Creates an iterator over the lines of the text.
		 */
		public LineIterator(String text) {
			this.text = text;
		}

		/**
		 * Sets whether the returned lines include their end of line characters (default true).
		 */
		public LineIterator setIncludeEol(boolean includeEol) {
			this.includeEol = includeEol;
			return this;
		}

		@Override
		public Iterator<String> iterator() {
			// Returns itself, so the lines can be iterated only once.
			return this;
		}

		@Override
		public boolean hasNext() {
			// An empty text has no lines; a text ending with a line end has no empty last line,
			// because pos then equals the length.
			return pos < text.length();
		}

		@Override
		public String next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			int start = pos;
			int end = start;
			while (end < text.length() && text.charAt(end) != '\n' && text.charAt(end) != '\r') {
				end++;
			}
			int next = end;
			if (next < text.length()) {
				// "\r\n" counts as one line end of 2 characters; a lone "\r" or "\n" counts as 1.
				next += (text.charAt(next) == '\r' && next + 1 < text.length() && text.charAt(next + 1) == '\n') ? 2 : 1;
			}
			pos = next;
			// E.g. for "ab\r\ncd" the first call returns "ab\r\n", or "ab" without line ends, and
			// moves pos to 4.
			return text.substring(start, includeEol ? next : end);
		}
	}
}
