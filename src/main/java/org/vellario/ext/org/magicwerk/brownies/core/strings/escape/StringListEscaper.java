package org.vellario.ext.org.magicwerk.brownies.core.strings.escape;

import java.util.Collection;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;

/**
 * Encodes a list of strings into one string, with a separator between the elements, and decodes it again. A
 * backslash escapes a separator or backslash inside an element.
 */
public class StringListEscaper {

	static final char ESCAPE = '\\';

	Separator separator = new Separator(",");
	boolean combineSeparators;

	/**
	 * Sets the separator (default ",").
	 */
	public StringListEscaper setSeparator(Separator separator) {
		this.separator = separator;
		return this;
	}

	/**
	 * Sets whether several separators in a row count as one when decoding, so there are no empty elements.
	 */
	public StringListEscaper setCombineSeparators(boolean combineSeparators) {
		this.combineSeparators = combineSeparators;
		return this;
	}

	/**
	 * Encodes the elements.
	 */
	public String encode(Collection<String> elems) {
		String sep = separator.getSeparator();
		StringBuilder buf = new StringBuilder();
		for (String elem : elems) {
			if (buf.length() > 0) {
				buf.append(sep);
			}
			for (int i = 0; i < elem.length(); i++) {
				// A backslash is put before every backslash and before the first character of each
				// separator, e.g. "a,b" becomes "a\,b".
				if (elem.charAt(i) == ESCAPE || elem.startsWith(sep, i)) {
					buf.append(ESCAPE);
				}
				buf.append(elem.charAt(i));
			}
		}
		return buf.toString();
	}

	/**
	 * Decodes the string into its elements, null gives no elements.
	 */
	public IList<String> decode(String str) {
		IList<String> elems = GapList.create();
		// An empty string gives no elements, not one empty element.
		if (str == null || str.isEmpty()) {
			return elems;
		}
		String sep = separator.getSeparator();
		StringBuilder elem = new StringBuilder();
		int i = 0;
		while (i <= str.length()) {
			// The end of the string is handled like a separator, so the last element is added;
			// "a," gives "a" and "".
			if (i == str.length() || str.startsWith(sep, i)) {
				// With combineSeparators, empty elements are dropped, also at the start and end.
				if (!combineSeparators || elem.length() > 0) {
					elems.add(elem.toString());
				}
				elem.setLength(0);
				// After the end, i passes the length and the loop stops.
				i += sep.length();
			} else {
				// A backslash takes the next character literally; a trailing backslash is kept as
				// itself.
				if (str.charAt(i) == ESCAPE && i + 1 < str.length()) {
					i++;
				}
				elem.append(str.charAt(i));
				i++;
			}
		}
		return elems;
	}
}
