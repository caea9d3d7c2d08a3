package org.vellario.ext.org.magicwerk.brownies.html;

import java.util.concurrent.atomic.AtomicInteger;

import org.vellario.ext.org.jdom2.Verifier;

/**
 * Tool methods for HTML.
 */
public class HtmlTools {

	/**
	 * Shared by all threads. Ids are unique per counter only and are not checked against ids
	 * already in a document.
	 */
	static final AtomicInteger ID_COUNTER = new AtomicInteger();

	/**
	 * Replaces characters which cannot be part of HTML text (e.g. control characters) by U+FFFD.
	 */
	public static String sanitizeText(String text) {
		StringBuilder buf = new StringBuilder(text.length());
		// Works on code points, so a valid surrogate pair stays one character. Each code point
		// that is not an XML character becomes one U+FFFD.
		text.codePoints().forEach(c -> buf.appendCodePoint(Verifier.isXMLCharacter(c) ? c : 0xFFFD));
		return buf.toString();
	}

	/**
	 * Prepares JavaScript or CSS to be put into a script or style element: line ends become "\n" and closing script
	 * or style tags are escaped so they do not end the element.
	 */
	public static String normalizeJs(String js) {
		// Example: "a\r\nb" and "a\rb" both become "a\nb", and "</Script>" becomes "<\/Script>",
		// with the case kept by $1.
		return js.replaceAll("\r\n?", "\n").replaceAll("(?i)</(script|style)", "<\\\\/$1");
	}

	/**
	 * Returns the id of the element, after setting a new unique id if it has none.
	 */
	public static String getOrSetId(HtmlElement elem) {
		String id = elem.getId();
		if (id == null) {
			// The counter starts at 0, so the first id is "id1".
			id = "id" + ID_COUNTER.incrementAndGet();
			elem.setId(id);
		}
		return id;
	}
}
