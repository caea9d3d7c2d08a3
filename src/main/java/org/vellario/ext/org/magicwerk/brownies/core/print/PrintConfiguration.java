package org.vellario.ext.org.magicwerk.brownies.core.print;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.strings.IStringPrinter;
import org.vellario.ext.org.magicwerk.brownies.core.types.Property;

/**
 * Configuration for {@link PrintContext}: how each entry, type, name and value is written. A PrintContext may use
 * another configuration for each element (see {@link PrintContext#getPrintConfiguration}).
 */
public class PrintConfiguration {

	/**
	 * Whether the entries of a structure are printed on one line or on several lines.
	 */
	public enum LineMode {
		/** All entries on one line */
		SINGLE_LINE,
		/** Each entry on its own line */
		MULTI_LINE,
		/** Several lines if an entry is not a simple value */
		AUTOMATIC
	}

	/**
	 * How the entries of a structure (object, array, collection, map or parameters) are enclosed and separated.
	 */
	public static class Formatting {
		/**
		 * Only lineMode, beforeFirstEntry and afterLastEntry have defaults; the other three texts
		 * come from the constructor.
		 */
		LineMode lineMode = LineMode.AUTOMATIC;
		String before;
		String beforeFirstEntry = "";
		String betweenEntries;
		String afterLastEntry = "";
		String after;

		/**
		 * Creates a formatting with text before the entries, between two entries and after the entries.
		 */
		public Formatting(String before, String betweenEntries, String after) {
			this.before = before;
			this.betweenEntries = betweenEntries;
			this.after = after;
		}

		/**
		 * Sets the line mode (default AUTOMATIC).
		 */
		public Formatting setLineMode(LineMode lineMode) {
			this.lineMode = lineMode;
			return this;
		}

		/**
		 * Sets the text before the first entry.
		 */
		public Formatting setBeforeFirstEntry(String beforeFirstEntry) {
			this.beforeFirstEntry = beforeFirstEntry;
			return this;
		}

		/**
		 * Sets the text after the last entry.
		 */
		public Formatting setAfterLastEntry(String afterLastEntry) {
			this.afterLastEntry = afterLastEntry;
			return this;
		}
	}

	/**
	 * Format of an entry: text with parameters in braces, e.g. "{name}={value}" ("{{" stands for "{").
	 */
	public static class EntryFormat {
		/** Constant texts at even, parameter names at odd indexes */
		final IList<String> parts = GapList.create();

		/**
		 * Creates the format.
		 */
		public EntryFormat(String format) {
			StringBuilder buf = new StringBuilder();
			int i = 0;
			while (i < format.length()) {
				char c = format.charAt(i);
				// "{{" gives a literal "{"; a single "}" is never special and is copied as text.
				if (c == '{' && format.startsWith("{{", i)) {
					buf.append('{');
					i += 2;
				} else if (c == '{' && format.indexOf('}', i) != -1) {
					// The name runs to the first "}", so "{a{b}" yields the parameter name "a{b"
					// and "{}" an empty name.
					int end = format.indexOf('}', i);
					// The text gathered so far is stored even when empty, so parameters always
					// land at odd indexes.
					parts.add(buf.toString());
					parts.add(format.substring(i + 1, end));
					buf.setLength(0);
					i = end + 1;
				} else {
					buf.append(c);
					i++;
				}
			}
			// The trailing text is always added, so parts has odd size: "{name}={value}" gives "",
			// "name", "=", "value", "".
			parts.add(buf.toString());
		}

		/**
		 * Hands constant texts and parameters in order to the printer.
		 */
		public void print(IStringPrinter printer) {
			for (int i = 0; i < parts.size(); i++) {
				// Every parameter is passed on, even with an empty name; empty constant texts are
				// skipped, so the printer never sees them.
				if (i % 2 == 1) {
					printer.printParam(parts.get(i));
				} else if (!parts.get(i).isEmpty()) {
					printer.printConst(parts.get(i));
				}
			}
		}
	}

	String indentString = "\t";
	String linefeed = "\n";
	String nullText = "null";
	boolean guessCollectionMapType;
	boolean formatSimple = true;
	boolean printIterator = true;
	BiFunction<Object, PrintContext, Object> valueVisitor;
	/**
	 * Returning null for every value means no value gets a special print function by default.
	 */
	Function<Object, Function<Object, String>> functionUsePrintFunction = value -> null;
	/**
	 * By default every value may use its own toString().
	 */
	Predicate<Object> predicateUseToString = value -> true;
	/**
	 * null for both means no restriction on the printed properties.
	 */
	IList<String> propertyNames;
	Predicate<Property<?>> propertyFilter;

	/**
	 * Setters replace a formatter with a new one parsed from the text; getters return the instance
	 * in use.
	 */
	EntryFormat rootEntryFormatter = new EntryFormat("{value}");
	EntryFormat objectEntryFormatter = new EntryFormat("{name}={value}");
	EntryFormat arrayEntryFormatter = new EntryFormat("{value}");
	EntryFormat collectionEntryFormatter = new EntryFormat("{value}");
	EntryFormat mapEntryFormatter = new EntryFormat("{key}={value}");
	EntryFormat paramsEntryFormatter = new EntryFormat("{value.type} {name}={value}");

	/**
	 * Objects are separated by "," without a space, while the other structures use ", ".
	 */
	Formatting objectFormatting = new Formatting("{", ",", "}");
	/**
	 * Getters return these instances themselves, so changes made through them apply to this
	 * configuration.
	 */
	Formatting arrayFormatting = new Formatting("[", ", ", "]");
	Formatting collectionFormatting = new Formatting("[", ", ", "]");
	Formatting mapFormatting = new Formatting("{", ", ", "}");
	Formatting paramsFormatting = new Formatting("(", ", ", ")");

	/**
	 * Sets the string added for each level of indentation (default a tab).
	 */
	public PrintConfiguration setIndentString(String indentString) {
		this.indentString = indentString;
		return this;
	}

	/**
	 * Sets the string which ends a line (default "\n").
	 */
	public PrintConfiguration setLinefeed(String linefeed) {
		this.linefeed = linefeed;
		return this;
	}

	/**
	 * Sets the text printed for null (default "null").
	 */
	public PrintConfiguration setNullText(String nullText) {
		this.nullText = nullText;
		return this;
	}

	/**
	 * Sets whether the element types of collections and maps are guessed from their content when printing types.
	 */
	public PrintConfiguration setGuessCollectionMapType(boolean guessCollectionMapType) {
		this.guessCollectionMapType = guessCollectionMapType;
		return this;
	}

	/**
	 * Sets whether simple values are formatted by {@link PrintTools#formatSimpleValue} (default true).
	 */
	public PrintConfiguration setFormatSimple(boolean formatSimple) {
		this.formatSimple = formatSimple;
		return this;
	}

	/**
	 * Sets whether iterators and enumerations are printed with their elements (default true).
	 */
	public PrintConfiguration setPrintIterator(boolean printIterator) {
		this.printIterator = printIterator;
		return this;
	}

	/**
	 * Sets a function which may replace each value before it is printed.
	 */
	public PrintConfiguration setValueVisitor(BiFunction<Object, PrintContext, Object> valueVisitor) {
		this.valueVisitor = valueVisitor;
		return this;
	}

	/**
	 * Sets a function returning for a value the function to print it with, or null to print it as usual.
	 */
	public PrintConfiguration setFunctionUsePrintFunction(Function<Object, Function<Object, String>> functionUsePrintFunction) {
		this.functionUsePrintFunction = functionUsePrintFunction;
		return this;
	}

	/**
	 * Returns the function choosing a print function for a value.
	 */
	public Function<Object, Function<Object, String>> getFunctionUsePrintFunction() {
		return functionUsePrintFunction;
	}

	/**
	 * Sets the predicate telling whether a value is printed with its own toString() if it has one (default all).
	 */
	public PrintConfiguration setPredicateUseToString(Predicate<Object> predicateUseToString) {
		this.predicateUseToString = predicateUseToString;
		return this;
	}

	/**
	 * Returns the predicate telling whether toString() is used for a value.
	 */
	public Predicate<Object> getPredicateUseToString() {
		return predicateUseToString;
	}

	/**
	 * Sets the names of the properties printed for objects, null for all.
	 */
	public PrintConfiguration setPropertyNames(IList<String> propertyNames) {
		this.propertyNames = propertyNames;
		return this;
	}

	/**
	 * Returns the property names.
	 */
	public IList<String> getPropertyNames() {
		return propertyNames;
	}

	/**
	 * Sets the filter for the properties printed for objects, null for all fields.
	 */
	public PrintConfiguration setPropertyFilter(Predicate<Property<?>> propertyFilter) {
		this.propertyFilter = propertyFilter;
		return this;
	}

	/**
	 * Returns the property filter.
	 */
	public Predicate<Property<?>> getPropertyFilter() {
		return propertyFilter;
	}

	/**
	 * Sets the format of the value printed (parameters value, value.type, value.id).
	 */
	public PrintConfiguration setRootEntryFormat(String format) {
		this.rootEntryFormatter = new EntryFormat(format);
		return this;
	}

	/**
	 * Returns the root entry formatter.
	 */
	public EntryFormat getRootEntryFormatter() {
		return rootEntryFormatter;
	}

	/**
	 * Sets the format of an object property (parameters name, value, value.type, value.id).
	 */
	public PrintConfiguration setObjectEntryFormat(String format) {
		this.objectEntryFormatter = new EntryFormat(format);
		return this;
	}

	/**
	 * Returns the object entry formatter.
	 */
	public EntryFormat getObjectEntryFormatter() {
		return objectEntryFormatter;
	}

	/**
	 * Sets the format of an array element (parameters index, value, value.type, value.id).
	 */
	public PrintConfiguration setArrayEntryFormat(String format) {
		this.arrayEntryFormatter = new EntryFormat(format);
		return this;
	}

	/**
	 * Returns the array entry formatter.
	 */
	public EntryFormat getArrayEntryFormatter() {
		return arrayEntryFormatter;
	}

	/**
	 * Sets the format of a collection element (parameters index, value, value.type, value.id).
	 */
	public PrintConfiguration setCollectionEntryFormat(String format) {
		this.collectionEntryFormatter = new EntryFormat(format);
		return this;
	}

	/**
	 * Returns the collection entry formatter.
	 */
	public EntryFormat getCollectionEntryFormatter() {
		return collectionEntryFormatter;
	}

	/**
	 * Sets the format of a map entry (parameters key, key.type, key.id, value, value.type, value.id).
	 */
	public PrintConfiguration setMapEntryFormat(String format) {
		this.mapEntryFormatter = new EntryFormat(format);
		return this;
	}

	/**
	 * Returns the map entry formatter.
	 */
	public EntryFormat getMapEntryFormatter() {
		return mapEntryFormatter;
	}

	/**
	 * Sets the format of a parameter (parameters name, index, value, value.type, value.id).
	 */
	public PrintConfiguration setParamsEntryFormat(String format) {
		this.paramsEntryFormatter = new EntryFormat(format);
		return this;
	}

	/**
	 * Returns the params entry formatter.
	 */
	public EntryFormat getParamsEntryFormatter() {
		return paramsEntryFormatter;
	}

	/**
	 * Returns the formatting of objects, to be changed.
	 */
	public Formatting getObjectFormatting() {
		return objectFormatting;
	}

	/**
	 * Returns the formatting of arrays, to be changed.
	 */
	public Formatting getArrayFormatting() {
		return arrayFormatting;
	}

	/**
	 * Returns the formatting of collections, to be changed.
	 */
	public Formatting getCollectionFormatting() {
		return collectionFormatting;
	}

	/**
	 * Returns the formatting of maps, to be changed.
	 */
	public Formatting getMapFormatting() {
		return mapFormatting;
	}

	/**
	 * Returns the formatting of parameters, to be changed.
	 */
	public Formatting getParamsFormatting() {
		return paramsFormatting;
	}
}
