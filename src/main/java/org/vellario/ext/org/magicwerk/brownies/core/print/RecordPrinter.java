package org.vellario.ext.org.magicwerk.brownies.core.print;

/**
 * Prints records of named values. Records can be nested: a record begun before the current one is ended is a value
 * of the current one.
 */
public interface RecordPrinter {

	/**
	 * Begins a record of the type with its first named value.
	 */
	RecordPrinter beginRecord(String type, String name, Object value);

	/**
	 * Adds a named value to the current record.
	 */
	RecordPrinter add(String name, Object value);

	/**
	 * Ends the current record.
	 */
	RecordPrinter end();
}
