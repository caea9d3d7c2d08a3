package org.vellario.ext.org.magicwerk.brownies.core.strings;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds a text from elements and lines. Elements added to the same line are separated by the element marker, parts
 * of an element by the part marker. Lines can be indented; with detectNewLines, line ends inside added text are
 * indented too.
 */
public class StringPrinter {

	private final StringBuilder buf = new StringBuilder();
	private String elemMarker;
	private String partMarker;
	private boolean detectNewLines;
	private int indent;
	/**
	 * The indent is written before the first character of a line, so indent() or unindent() after
	 * println() still applies to that line.
	 */
	private boolean lineStart = true;
	private boolean elemOnLine;

	/**
	 * Sets the string put between elements of the same line.
	 */
	public StringPrinter setElemMarker(String elemMarker) {
		this.elemMarker = elemMarker;
		return this;
	}

	/**
	 * Sets the string put between the parts of an element.
	 */
	public StringPrinter setPartMarker(String partMarker) {
		this.partMarker = partMarker;
		return this;
	}

	/**
	 * Sets whether line ends inside added text start a new (indented) line.
	 */
	public StringPrinter setDetectNewLines(boolean detectNewLines) {
		this.detectNewLines = detectNewLines;
		return this;
	}

	/**
	 * Indents the following lines by one more tab.
	 */
	public StringPrinter indent() {
		indent++;
		return this;
	}

	/**
	 * Indents the following lines by one tab less.
	 */
	public StringPrinter unindent() {
		indent--;
		return this;
	}

	/**
	 * Adds an element.
	 */
	public StringPrinter add(Object elem) {
		// The marker goes only between elements of the same line; println() resets elemOnLine.
		if (elemOnLine && elemMarker != null) {
			write(elemMarker);
		}
		write(String.valueOf(elem));
		elemOnLine = true;
		return this;
	}

	/**
	 * Adds each element of the stream.
	 */
	public StringPrinter addAll(Stream<?> elems) {
		elems.forEach(this::add);
		return this;
	}

	/**
	 * Adds an element made of the parts which are not null, separated by the part marker. Nothing is added if all
	 * parts are null.
	 */
	public StringPrinter addPartsIf(Object... parts) {
		// E.g. parts "a", null, "b" with part marker "-" give "a-b"; with no part marker the parts
		// are joined directly.
		String elem = Stream.of(parts).filter(p -> p != null).map(String::valueOf)
				.collect(Collectors.joining(partMarker != null ? partMarker : ""));
		// An empty or all-null parts array adds no element, so no element marker is written
		// either.
		if (Stream.of(parts).anyMatch(p -> p != null)) {
			add(elem);
		}
		return this;
	}

	/**
	 * Ends the current line.
	 */
	public StringPrinter println() {
		// Appended directly, not through write, so an empty line gets no indentation.
		buf.append('\n');
		lineStart = true;
		elemOnLine = false;
		return this;
	}

	/**
	 * Adds the message formatted by {@link StringFormatter} and ends the line.
	 */
	public StringPrinter println(String msg, Object... args) {
		// Added as an element, so the element marker precedes it if the line already has elements.
		add(StringFormatter.format(msg, args));
		return println();
	}

	/**
	 * Returns the elements with one line per element.
	 */
	public static String formatLines(Collection<?> elems) {
		return elems.stream().map(String::valueOf).collect(Collectors.joining("\n"));
	}

	void write(String str) {
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (lineStart) {
				// A negative indent, after more unindent() than indent() calls, counts as 0.
				buf.append("\t".repeat(Math.max(indent, 0)));
				lineStart = false;
			}
			buf.append(c);
			// Without detectNewLines, text after an embedded '\n' is not indented.
			if (c == '\n' && detectNewLines) {
				lineStart = true;
			}
		}
	}

	@Override
	public String toString() {
		return buf.toString();
	}
}
