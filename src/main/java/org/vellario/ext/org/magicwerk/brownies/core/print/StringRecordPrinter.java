package org.vellario.ext.org.magicwerk.brownies.core.print;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;

/**
 * Prints a record of named values into a string, as "name=value, name=value". A record begun with
 * {@link #beginRecord} is printed as "type(name=value, ...)".
 */
public class StringRecordPrinter implements RecordPrinter {

	private final StringBuilder buf = new StringBuilder();
	/** Number of records begun and not ended */
	private int depth;
	/** True if the next value is the first one of its record */
	private boolean first = true;

	@Override
	public StringRecordPrinter beginRecord(String type, String name, Object value) {
		// The record itself is an entry of the enclosing one, so it takes a separator before its
		// type name.
		addSeparator();
		buf.append(type).append('(');
		depth++;
		// Reset after the separator, so the first value inside the new record gets no comma:
		// "A(x=1, y=2)".
		first = true;
		return add(name, value);
	}

	/**
	 * Adds a named value.
	 */
	@Override
	public StringRecordPrinter add(String name, Object value) {
		addSeparator();
		buf.append(name).append('=').append(value);
		return this;
	}

	@Override
	public StringRecordPrinter end() {
		// Fails when end is called more often than beginRecord.
		CheckTools.check(depth > 0, "No record to end");
		depth--;
		buf.append(')');
		return this;
	}

	void addSeparator() {
		if (!first) {
			buf.append(", ");
		}
		// After end() first stays false, so the next value of the outer record is preceded by ",
		// ".
		first = false;
	}

	/**
	 * Returns the printed records, with records not ended yet shown as ended.
	 */
	@Override
	public String toString() {
		// Open records are closed only in the returned text; buf keeps them open, so printing can
		// go on.
		return buf.toString() + ")".repeat(depth);
	}
}
