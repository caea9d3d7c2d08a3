/*
 * Renders an object graph as text into one StringBuilder that is never cleared, so repeated print
 * calls on the same context append and each returns the whole buffer. The public print methods
 * start a root formatter template whose parameter callbacks call printValue, which pushes a
 * StackElement for each value, looks for cycles on that stack and picks the output form. Values
 * are printed as custom text, null text, simple formatting, a print function or toString, or
 * element by element through the array, iterable, map and object printers, which recurse back into
 * printValue for every entry. All output goes through write, which adds indentation at the start
 * of each line from the indent counter that these printers raise and lower.
 */
package org.vellario.ext.org.magicwerk.brownies.core.print;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.vellario.ext.org.apache.commons.lang3.StringUtils;
import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.CollectionTools;
import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;
import org.vellario.ext.org.magicwerk.brownies.core.collections.Iterate;
import org.vellario.ext.org.magicwerk.brownies.core.objects.Pair;
import org.vellario.ext.org.magicwerk.brownies.core.reflect.ReflectClasses;
import org.vellario.ext.org.magicwerk.brownies.core.strings.IStringPrinter;
import org.vellario.ext.org.magicwerk.brownies.core.types.Property;
import org.vellario.ext.org.magicwerk.brownies.core.types.PropertyBuilder;
import org.vellario.ext.org.slf4j.Logger;
import org.vellario.ext.org.slf4j.LoggerFactory;

/**
 * Context for text print. This is used to store data during the print recursion.
 */
public class PrintContext {
	/**
	 * One frame per value being printed: the value, the type used for dispatch, the entry name,
	 * and the configuration that getPrintConfiguration chose for that value.
	 */
	public static class StackElement {
		Object value;
		Class<?> type;
		String name;
		PrintConfiguration cfg;

		public StackElement(Object value, Class<?> type, String name, PrintConfiguration cfg) {
			this.value = value;
			this.type = type;
			this.name = name;
			this.cfg = cfg;
		}

		public Object getValue() {
			return value;
		}

		public Class<?> getType() {
			return type;
		}

		public String getName() {
			return name;
		}

		PrintConfiguration getConfiguration() {
			return cfg;
		}
	}

	static final Logger LOG = LoggerFactory.getLogger(PrintContext.class);
	/**
	 * Shared reflection helper, used here only to ask whether a class has a toString method.
	 */
	static final ReflectClasses reflectClasses = new ReflectClasses();

	/**
	 * Frames of the values on the current print path, newest at the front; register and unregister
	 * keep it matched to the printValue recursion, and isRegistered scans it to find cycles.
	 */
	private IList<StackElement> stack;

	private StringBuilder buf;
	/** Current indentation */
	private int indent;
	/** Textual indentation */
	private String indentLine;
	/** Indent string the textual indentation is built from */
	private String indentLineString;

	/**
	 * True when the next write starts a new line and must first emit indentation; writeLn sets it
	 * and write clears it.
	 */
	private boolean startLine = true;
	private PrintConfiguration defaultConfiguration;

	public PrintContext() {
		this(null);
	}

	/**
	 * A null argument falls back to a new PrintConfiguration, so a context built with null still
	 * has a default configuration.
	 */
	public PrintContext(PrintConfiguration defaultConfiguration) {
		if (defaultConfiguration != null) {
			this.defaultConfiguration = defaultConfiguration;
		} else {
			this.defaultConfiguration = new PrintConfiguration();
		}
		this.buf = new StringBuilder();
		this.indent = 0;
		this.stack = new GapList<>();
	}

	@Override
	public String toString() {
		return this.buf.toString();
	}

	public IList<StackElement> getStack() {
		return this.stack;
	}

	/**
	 * Get configuration to be used for the given element to be printed. This allows to change the
	 * default settings of the PrintContext when printing an entry.<br>
	 * The default implementation simply returns the default configuration of the PrintContext.
	 * 
	 * @param defConfig
	 *            default configuration
	 * @param value
	 *            value to be printed
	 * @param type
	 *            type of value to be printed
	 * @param name
	 *            name of entry
	 * @param parentValue
	 *            value of enclosing object
	 * @param parentType
	 *            type of enclosing object
	 * @return PrintConfiguration to be used
	 */
	protected PrintConfiguration getPrintConfiguration(PrintConfiguration defConfig, Object value, Class<?> type,
			String name, Object parentValue, Class<?> parentType) {
		// Hook for subclasses, called once per value by register with the value and type of the
		// frame beneath as parent, or nulls for the root value.
		return defConfig;
	}

	public PrintConfiguration getDefaultConfiguration() {
		return this.defaultConfiguration;
	}

	void setDefaultConfiguration(PrintConfiguration defaultConfiguration) {
		this.defaultConfiguration = defaultConfiguration;
	}

	/**
	 * Configuration of the innermost value being printed; with an empty stack, for example while
	 * the root template writes its constants, the default configuration applies.
	 */
	PrintConfiguration getConfiguration() {
		if (this.stack.isEmpty()) {
			return this.defaultConfiguration;
		} else {
			return this.stack.peek().cfg;
		}
	}

	void register(Object value, Class<?> type, String name) {
		// Find parent value
		Object parentValue = null;
		Class<?> parentType = null;
		// Gives null on an empty stack, so the root value is registered with a null parent value
		// and type.
		StackElement elem = this.stack.peek();
		if (elem != null) {
			parentValue = elem.value;
			parentType = elem.type;
		}
		PrintConfiguration cfg = getPrintConfiguration(this.defaultConfiguration, value, type, name, parentValue,
				parentType);
		// Pushed at the front so that peek, and therefore getConfiguration, sees this frame until
		// it is unregistered.
		this.stack.addFirst(new StackElement(value, type, name, cfg));
	}

	void unregister() {
		// Must pair with register; printValue calls it in a finally block so the stack stays
		// balanced when printing a value throws.
		this.stack.removeFirst();
	}

	/**
	 * Compares by identity, so two equal but distinct objects are both printed, and only the same
	 * instance already on the current path counts as recursion.
	 */
	boolean isRegistered(Object value) {
		for (StackElement elem : this.stack) {
			if (elem.value == value) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Null text is ignored; indentation is written only before the first text of a line.
	 */
	void write(String text) {
		if (text == null) {
			return;
		}
		if (this.startLine) {
			String indentString = getConfiguration().indentString;
			// Only if indentString is not empty we have to perform real indentation
			if (this.indent > 0 && indentString.length() > 0) {
				// Number of characters of indentation, e.g. indent 3 with a one-character
				// indentString gives 3.
				int len = this.indent * indentString.length();
				// The cache is rebuilt when it is too short for the current depth or, as the
				// configuration can change per stack element, built from another indentString.
				if (this.indentLine == null || this.indentLine.length() < len || !indentString.equals(this.indentLineString)) {
					// Repeating len times yields at least len characters, so the substring below
					// is always in range; with a tab string and indent 3 the cache holds three
					// tabs, and a later indent of 2 reuses it through substring(0, 2).
					this.indentLine = StringUtils.repeat(indentString, len);
					this.indentLineString = indentString;
				}
				this.buf.append(this.indentLine.substring(0, len));
			}
			// Cleared even when no indentation was written, so later writes on the same line are
			// not indented.
			this.startLine = false;
		}
		this.buf.append(text);
	}

	void writeLn() {
		// The linefeed goes through write, so it is subject to the same line-start handling as any
		// other text.
		write(getConfiguration().linefeed);
		this.startLine = true;
	}

	/**
	 * Callers raise it before a multi-line body and lower it afterwards, so the depth matches the
	 * nesting of what is being printed.
	 */
	void indent(boolean add) {
		if (add) {
			this.indent++;
		} else {
			this.indent--;
		}
	}

	public String print(Object value) {
		// A null value gets a null type, which getType renders as "null".
		Class<?> type = (value != null) ? value.getClass() : null;
		return print(value, type);
	}

	/**
	 * Print value whose type is explicitly given.
	 * 
	 * @param value
	 *            value
	 * @param type
	 *            type of value
	 * @return printed text
	 */
	public String print(Object value, Class<?> type) {
		// The result is the whole buffer, including anything printed earlier with this context.
		printRootEntry(value, type);
		return toString();
	}

	public String printParameters(Object[] values, Class<?>[] types) {
		printRootParams(values, types, null);
		return toString();
	}

	public String printParameters(Object[] values, Class<?>[] types, String[] names) {
		printRootParams(values, types, names);
		return toString();
	}

	/**
	 * The root formatter is a template: constants are written as they are, and the parameters
	 * "value", "value.type" and "value.id" are resolved here; any other parameter throws
	 * AssertionError.
	 */
	void printRootEntry(final Object value, final Class<?> valueType) {
		PrintConfiguration cfg = getConfiguration();
		IStringPrinter printer = new IStringPrinter() {
			@Override
			public void printConst(String text) {
				write(text);
			}

			@Override
			public void printParam(Object param) {
				if (param.equals("value")) {
					printValue(value, valueType, null);
				} else if (param.equals("value.type")) {
					write(getType(valueType, value));
				} else if (param.equals("value.id")) {
					write(getId(value));
				} else {
					throw new AssertionError();
				}
			}
		};
		cfg.getRootEntryFormatter().print(printer);
	}

	/**
	 * Same template pattern for a map entry, with key parameters as well; key and value each go
	 * through printValue, so each gets its own frame, configuration and cycle check.
	 */
	void printMapEntry(final Object key, final Class<?> keyType, final Object value, final Class<?> valueType) {
		PrintConfiguration cfg = getConfiguration();
		IStringPrinter printer = new IStringPrinter() {
			@Override
			public void printConst(String text) {
				write(text);
			}

			@Override
			public void printParam(Object param) {
				if (param.equals("value")) {
					printValue(value, valueType, null);
				} else if (param.equals("value.type")) {
					write(getType(valueType, value));
				} else if (param.equals("value.id")) {
					write(getId(value));
				} else if (param.equals("key")) {
					printValue(key, keyType, null);
				} else if (param.equals("key.type")) {
					write(getType(keyType, key));
				} else if (param.equals("key.id")) {
					write(getId(key));
				} else {
					throw new AssertionError();
				}
			}
		};
		cfg.getMapEntryFormatter().print(printer);
	}

	/**
	 * Collection entries also offer the zero-based "index" parameter.
	 */
	void printCollectionEntry(final Object value, final Class<?> valueType, final int index) {
		PrintConfiguration cfg = getConfiguration();
		IStringPrinter printer = new IStringPrinter() {
			@Override
			public void printConst(String text) {
				write(text);
			}

			@Override
			public void printParam(Object param) {
				if (param.equals("value")) {
					printValue(value, valueType, null);
				} else if (param.equals("value.type")) {
					write(getType(valueType, value));
				} else if (param.equals("value.id")) {
					write(getId(value));
				} else if (param.equals("index")) {
					write(Integer.toString(index));
				} else {
					throw new AssertionError();
				}
			}
		};
		cfg.getCollectionEntryFormatter().print(printer);
	}

	/**
	 * The "name" parameter falls back to the index when no name is given, so the third unnamed
	 * parameter shows "2".
	 */
	void printParamsEntry(final Object value, final Class<?> valueType, final int index, final String valueName) {
		PrintConfiguration cfg = getConfiguration();
		IStringPrinter printer = new IStringPrinter() {
			@Override
			public void printConst(String text) {
				write(text);
			}

			@Override
			public void printParam(Object param) {
				if (param.equals("value")) {
					printValue(value, valueType, valueName);
				} else if (param.equals("value.type")) {
					write(getType(valueType, value));
				} else if (param.equals("value.id")) {
					write(getId(value));
				} else if (param.equals("index")) {
					write(Integer.toString(index));
				} else if (param.equals("name")) {
					if (valueName != null) {
						write(valueName);
					} else {
						write(Integer.toString(index));
					}
				} else {
					throw new AssertionError();
				}
			}
		};
		cfg.getParamsEntryFormatter().print(printer);
	}

	/**
	 * Array entries offer the same parameters as collection entries, including the zero-based
	 * "index".
	 */
	void printArrayEntry(final Object value, final Class<?> valueType, final int index) {
		PrintConfiguration cfg = getConfiguration();
		IStringPrinter printer = new IStringPrinter() {
			@Override
			public void printConst(String text) {
				write(text);
			}

			@Override
			public void printParam(Object param) {
				if (param.equals("value")) {
					printValue(value, valueType, null);
				} else if (param.equals("value.type")) {
					write(getType(valueType, value));
				} else if (param.equals("value.id")) {
					write(getId(value));
				} else if (param.equals("index")) {
					write(Integer.toString(index));
				} else {
					throw new AssertionError();
				}
			}
		};
		cfg.getArrayEntryFormatter().print(printer);
	}

	/**
	 * The "name" parameter writes valueName directly, and write drops it if it is null.
	 */
	void printObjectEntry(final Object value, final Class<?> valueType, final String valueName) {
		PrintConfiguration cfg = getConfiguration();
		IStringPrinter printer = new IStringPrinter() {
			@Override
			public void printConst(String text) {
				write(text);
			}

			@Override
			public void printParam(Object param) {
				if (param.equals("value")) {
					printValue(value, valueType, valueName);
				} else if (param.equals("value.type")) {
					write(getType(valueType, value));
				} else if (param.equals("value.id")) {
					write(getId(value));
				} else if (param.equals("name")) {
					write(valueName);
				} else {
					throw new AssertionError();
				}
			}
		};
		cfg.getObjectEntryFormatter().print(printer);
	}

	/**
	 * Get name to display for given value.
	 * 
	 * @param name
	 *            name of value
	 * @return name to display
	 */
	protected String getName(String name) {
		return name;
	}

	/**
	 * Get id (identity hashcode) to display for given value.
	 * 
	 * @param value
	 *            value
	 * @return id to display
	 */
	protected String getId(Object value) {
		// "@" followed by the identity hash code, so the same instance shows the same id wherever
		// it appears.
		return "@" + ObjectTools.getIdentityHashCode(value);
	}

	/**
	 * Get type to display for given value.
	 * 
	 * @param type
	 *            type
	 * @param value
	 *            value
	 * @return type to display
	 */
	protected String getType(Class<?> type, Object value) {
		// The Collection and Map branches test the value, so the recursive calls with a null value
		// below skip them and only format the class.
		if (type == null) {
			return "null";
		} else if (value instanceof Collection) {
			if (getConfiguration().guessCollectionMapType) {
				// With guessing on, the common element type is inserted with a "?" mark to show it
				// was derived from the contents rather than declared.
				Class<?> colType = CollectionTools.getCommonType((Collection<?>) value);
				return type.getName() + "<" + getType(colType, null) + "?>";
			} else {
				return type.getName() + "<?>";
			}
		} else if (value instanceof Map) {
			if (getConfiguration().guessCollectionMapType) {
				Pair<Class<?>> mapType = CollectionTools.getCommonType((Map<?, ?>) value);
				return type.getName() + "<" + getType(mapType.getItem0(), null) + "?, "
						+ getType(mapType.getItem1(), null) + "?>";
			} else {
				return type.getName() + "<?, ?>";
			}
		}
		// Arrays recurse on the component type, so a two-dimensional array adds "[]" twice to the
		// text of its innermost component type.
		if (type.isArray()) {
			return getType(type.getComponentType(), null) + "[]";
		} else {
			// Falls back to the fully qualified class name when PrintTools has no short name for
			// the type.
			String simpleName = PrintTools.getSimpleTypeName(type);
			if (simpleName != null) {
				return simpleName;
			} else {
				return type.getName();
			}
		}
	}

	/**
	 * Caller must pass a non-null value; null means the class is not a simple type and printing
	 * continues with the later steps.
	 */
	private String getSimpleValue(Object value) {
		if (PrintTools.isSimpleType(value.getClass())) {
			return PrintTools.formatSimpleValue(value);
		} else {
			return null;
		}
	}

	/**
	 * Any Throwable from the print function or toString is logged and turned into inline text
	 * "Exception in <name>: <message>", so one failing value does not abort the rest of the
	 * output.
	 */
	private String getStringValue(String name, Function<Object, String> printFnc, Object value) {
		try {
			return printFnc.apply(value);
		} catch (Throwable t) {
			String text = "Exception in " + name;
			LOG.warn(text, t);
			return text + ": " + t.getMessage();
		}
	}

	/**
	 * Print value.
	 * 
	 * @param value
	 *            value
	 * @param type
	 *            type to use
	 * @param name
	 *            name to use
	 */
	protected void printValue(Object value, Class<?> type, String name) {
		// The check runs before registering, so it only finds the value if it is already an
		// ancestor on the current path.
		if (isRegistered(value)) {
			printCycleObject(value);
		} else {
			try {
				// From here on getConfiguration returns the configuration chosen for this value.
				register(value, type, name);

				String s;
				PrintConfiguration cfg = getConfiguration();
				if (cfg.valueVisitor != null) {
					// The visitor may replace the value; later steps use the replacement, while
					// the declared type, the stack frame and the cycle check keep the original.
					value = cfg.valueVisitor.apply(value, this);
				}

				// The order is the getValue hook, null text, simple formatting, print function,
				// toString, and finally structural printing; the first step that produces text
				// wins.
				s = getValue(value, type, name);
				if (s != null) {
					write(s);
					return;
				}

				if (value == null) {
					// Null is printed using the configured null text
					s = getNullValue();
					write(s);
					return;
				}

				if (cfg.formatSimple) {
					s = getSimpleValue(value);
					if (s != null) {
						write(s);
						return;
					}
				}

				// Collections and maps skip the print function and toString, so they always reach
				// printIterable or printMap unless an earlier step already printed them.
				if ((value instanceof Collection<?>) || (value instanceof Map<?, ?>)) {
					// Collections and maps are not printed using a print function or toString()
				} else {
					Function<Object, String> print = cfg.getFunctionUsePrintFunction().apply(value);
					if (print != null) {
						s = getStringValue("print function", print, value);
						write(s);
						return;
					} else if (cfg.getPredicateUseToString().test(value)) {
						// toString is used only when reflectClasses reports one for the class;
						// otherwise the value falls through to structural printing.
						if (reflectClasses.hasMethodToString(value.getClass())) {
							s = getStringValue("toString", Object::toString, value);
							write(s);
							return;
						}
					}
				}

				// Arrays are detected from the declared type, not from the value's class.
				if (type.isArray()) {
					printArray(value, type, name);
				} else if (value instanceof Iterable<?>) {
					printIterable((Iterable<?>) value, type, name);
				} else if (value instanceof Iterator<?> && cfg.printIterator) {
					Iterable<?> iter = CollectionTools.asIterable((Iterator<?>) value);
					printIterable(iter, type, name);
				} else if (value instanceof Enumeration<?> && cfg.printIterator) {
					Iterable<?> iter = CollectionTools.asIterable((Enumeration<?>) value);
					printIterable(iter, type, name);
				} else if (value instanceof Map<?, ?>) {
					printMap((Map<?, ?>) value, type, name);
				} else {
					printObject(value, type, name);
				}
			} finally {
				unregister();
			}
		}
	}

	/**
	 * Uses the same identity hash as getId, so the marker can be matched to the earlier occurrence
	 * when ids are printed.
	 */
	protected void printCycleObject(Object value) {
		write("<recursion detected for id " + ObjectTools.getIdentityHashCode(value) + ">");
	}

	/**
	 * Get text for given value.<br>
	 * The default implementation returns null which means the PrintContext shall not use a
	 * predefined text for the value.
	 * 
	 * @param value
	 *            value to print
	 * @param type
	 *            type of value
	 * @param name
	 *            name, can be null
	 * @return text, can be null to use default processing
	 */
	protected String getValue(Object value, Class<?> type, String name) {
		return null;
	}

	private String getNullValue() {
		return getConfiguration().nullText;
	}

	/**
	 * Print root parameter. Lines are merged with a space into one line if the result is short
	 * enough.
	 */
	protected void printRootParams(Object[] values, Class<?>[] types, String[] names) {
		// Configuration here is normally the default, because no value frame is on the stack while
		// root parameters are printed.
		PrintConfiguration cfg = getConfiguration();

		boolean multiLine;
		switch (cfg.paramsFormatting.lineMode) {
		case SINGLE_LINE:
			multiLine = false;
			break;
		case MULTI_LINE:
			multiLine = true;
			break;
		case AUTOMATIC:
			// AUTOMATIC chooses multiple lines as soon as any parameter is not a simple value.
			multiLine = isPrintMultiLine(Iterate.of(values));
			break;
		default:
			throw new AssertionError();
		}

		// Start position of this block, kept so that an AUTOMATIC result can be rewritten in place
		// afterwards.
		int pos0 = this.buf.length();
		write(cfg.paramsFormatting.before);
		if (multiLine) {
			writeLn();
			indent(true);
		}
		int num = values.length;
		for (int i = 0; i < num; i++) {
			if (i == 0) {
				write(cfg.paramsFormatting.beforeFirstEntry);
			}
			Object value = values[i];
			// The runtime class wins; types[i] is used only for null values.
			Class<?> valueType = (value != null) ? value.getClass() : types[i];
			// Without names, the "name" parameter of each entry shows its index instead.
			String name = (names != null) ? names[i] : null;
			printParamsEntry(value, valueType, i, name);
			if (i < num - 1) {
				write(cfg.paramsFormatting.betweenEntries);
			} else {
				write(cfg.paramsFormatting.afterLastEntry);
			}
			if (multiLine) {
				writeLn();
			}
		}
		if (multiLine) {
			indent(false);
		}
		write(cfg.paramsFormatting.after);

		// Only an AUTOMATIC block that went multi-line is folded: if it is shorter than 80
		// characters, linefeeds become spaces and whitespace runs are collapsed, which also
		// collapses runs of whitespace inside printed values; a 120-character block keeps its
		// lines.
		if (multiLine && cfg.paramsFormatting.lineMode == PrintConfiguration.LineMode.AUTOMATIC) {
			int pos1 = this.buf.length();
			if (pos1 - pos0 < 80) {
				String str = this.buf.substring(pos0, pos1);
				str = str.replace(cfg.linefeed, " ");
				str = normalize(str);
				this.buf.replace(pos0, pos1, str);
			}
		}
	}

	/**
	 * Each run of characters at or below ' ', such as spaces, tabs and line breaks, becomes one
	 * space, e.g. "a \n\t b" gives "a b"; leading and trailing runs are kept as a single space
	 * rather than trimmed.
	 */
	static String normalize(String str) {
		StringBuilder buf = new StringBuilder();
		int i = 0;
		while (i < str.length()) {
			if (str.charAt(i) <= ' ') {
				// All spaces are collapsed to one
				buf.append(' ');
				i++;
				// Skip spaces
				while (i < str.length() && str.charAt(i) <= ' ') {
					i++;
				}
			} else {
				buf.append(str.charAt(i));
				i++;
			}
		}
		return buf.toString();
	}

	/**
	 * In AUTOMATIC mode an object is multi-line unless its declared type is a simple type.
	 */
	protected void printObject(Object value, Class<?> type, String name) {
		PrintConfiguration cfg = getConfiguration();

		boolean multiLine;
		switch (cfg.objectFormatting.lineMode) {
		case SINGLE_LINE:
			multiLine = false;
			break;
		case MULTI_LINE:
			multiLine = true;
			break;
		case AUTOMATIC:
			multiLine = !PrintTools.isSimpleType(type);
			break;
		default:
			throw new AssertionError();
		}

		write(cfg.objectFormatting.before);
		if (multiLine) {
			writeLn();
			indent(true);
		}

		// An explicit property filter wins; otherwise, without property names only fields are
		// listed, and with property names getters are included too.
		IList<String> propNames = cfg.getPropertyNames();
		Predicate<Property<?>> propFilter = cfg.getPropertyFilter();
		if (propFilter == null) {
			propFilter = (propNames == null) ? PropertyBuilder.ALL_FIELDS : PropertyBuilder.ALL_FIELDS_AND_GETTERS;
		}
		// Properties come from the declared type passed in; for a field this is the field's
		// declared type, so a value of a subclass shows only the properties of the declared type.
		IList<Property<?>> properties = new PropertyBuilder<>(type).setPropertyFilter(propFilter)
				.setPropertyNames(propNames).setPreferField(true).getProperties();

		int num = properties.size();
		for (int i = 0; i < num; i++) {
			if (i == 0) {
				write(cfg.objectFormatting.beforeFirstEntry);
			}
			Property<?> prop = properties.get(i);
			String fieldName = prop.getName();
			Class<?> fieldType = prop.getType().getClassType();

			Object fieldValue;
			try {
				// A failure while reading a property becomes the printed value, typed by its own
				// class, so the output shows the exception instead of aborting.
				fieldValue = prop.getObject(value);
			} catch (Exception e) {
				fieldValue = e;
				fieldType = e.getClass();
			}
			printObjectEntry(fieldValue, fieldType, fieldName);

			if (i < num - 1) {
				write(cfg.objectFormatting.betweenEntries);
			} else {
				write(cfg.objectFormatting.afterLastEntry);
			}
			if (multiLine) {
				writeLn();
			}
		}
		if (multiLine) {
			indent(false);
		}
		write(cfg.objectFormatting.after);
	}

	/**
	 * Array.get works for primitive arrays as well, returning each element boxed.
	 */
	protected void printArray(Object array, Class<?> type, String name) {
		assert type.isArray();

		PrintConfiguration cfg = getConfiguration();

		boolean multiLine;
		switch (cfg.arrayFormatting.lineMode) {
		case SINGLE_LINE:
			multiLine = false;
			break;
		case MULTI_LINE:
			multiLine = true;
			break;
		case AUTOMATIC:
			// An empty array is never multi-line, since anyMatch on no elements is false.
			multiLine = isPrintMultiLine(Iterate.ofArray(array));
			break;
		default:
			throw new AssertionError();
		}

		write(cfg.arrayFormatting.before);
		if (multiLine) {
			writeLn();
			indent(true);
		}
		int num = Array.getLength(array);
		for (int i = 0; i < num; i++) {
			if (i == 0) {
				write(cfg.arrayFormatting.beforeFirstEntry);
			}
			Object value = Array.get(array, i);
			// Null elements use the component type of the array
			Class<?> valueType = (value != null) ? value.getClass() : type.getComponentType();
			printArrayEntry(value, valueType, i);

			if (i < num - 1) {
				write(cfg.arrayFormatting.betweenEntries);
			} else {
				write(cfg.arrayFormatting.afterLastEntry);
			}
			if (multiLine) {
				writeLn();
			}
		}
		if (multiLine) {
			indent(false);
		}
		write(cfg.arrayFormatting.after);
	}

	/**
	 * True if any element is not a simple value; empty input gives false.
	 */
	boolean isPrintMultiLine(Iterate<?> iterate) {
		return iterate.stream().//
				anyMatch((v) -> !PrintTools.isSimpleValue(v));
	}

	/**
	 * Both keys and values are checked; an empty map gives false.
	 */
	boolean isPrintMultiLine(Map<?, ?> map) {
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			if (!PrintTools.isSimpleValue(entry.getKey()) || !PrintTools.isSimpleValue(entry.getValue())) {
				return true;
			}
		}
		return false;
	}

	protected <T> void printIterable(Iterable<T> iterable, Class<?> type, String name) {
		// Materialized first because the list is traversed twice, once for the line-mode check and
		// once for printing.
		IList<T> collection = CollectionTools.materialize(iterable);
		PrintConfiguration cfg = getConfiguration();

		boolean multiLine;
		switch (cfg.collectionFormatting.lineMode) {
		case SINGLE_LINE:
			multiLine = false;
			break;
		case MULTI_LINE:
			multiLine = true;
			break;
		case AUTOMATIC:
			multiLine = isPrintMultiLine(Iterate.of(collection));
			break;
		default:
			throw new AssertionError();
		}

		write(cfg.collectionFormatting.before);
		if (multiLine) {
			writeLn();
			indent(true);
		}
		Iterator<?> iter = collection.iterator();
		int index = 0;
		// An empty collection writes only before and after, not beforeFirstEntry or
		// afterLastEntry; for [a, b] the order is before, beforeFirstEntry, a, betweenEntries, b,
		// afterLastEntry, after.
		if (iter.hasNext()) {
			for (;;) {
				if (index == 0) {
					write(cfg.collectionFormatting.beforeFirstEntry);
				}
				Object value = iter.next();
				// Null elements get a null type, unlike array elements, which fall back to the
				// component type.
				Class<?> valueType = (value != null) ? value.getClass() : null;
				printCollectionEntry(value, valueType, index);

				if (iter.hasNext()) {
					write(cfg.collectionFormatting.betweenEntries);
				} else {
					write(cfg.collectionFormatting.afterLastEntry);
				}
				if (multiLine) {
					writeLn();
				}
				if (!iter.hasNext()) {
					break;
				}
				index++;
			}
		}
		if (multiLine) {
			indent(false);
		}
		write(cfg.collectionFormatting.after);
	}

	/**
	 * Same layout as printIterable; entries appear in the map's own iteration order.
	 */
	protected void printMap(Map<?, ?> map, Class<?> type, String name) {
		PrintConfiguration cfg = getConfiguration();

		boolean multiLine;
		switch (cfg.mapFormatting.lineMode) {
		case SINGLE_LINE:
			multiLine = false;
			break;
		case MULTI_LINE:
			multiLine = true;
			break;
		case AUTOMATIC:
			multiLine = isPrintMultiLine(map);
			break;
		default:
			throw new AssertionError();
		}

		write(cfg.mapFormatting.before);
		if (multiLine) {
			writeLn();
			indent(true);
		}
		Iterator<?> iter = map.entrySet().iterator();
		int index = 0;
		if (iter.hasNext()) {
			for (;;) {
				if (index == 0) {
					write(cfg.mapFormatting.beforeFirstEntry);
				}
				// The cast is needed because the iterator is typed as Iterator<?>.
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iter.next();
				Object key = entry.getKey();
				Object value = entry.getValue();
				Class<?> keyType = (key != null) ? key.getClass() : null;
				Class<?> valueType = (value != null) ? value.getClass() : null;
				printMapEntry(key, keyType, value, valueType);

				if (iter.hasNext()) {
					write(cfg.mapFormatting.betweenEntries);
				} else {
					write(cfg.mapFormatting.afterLastEntry);
				}
				if (multiLine) {
					writeLn();
				}
				if (!iter.hasNext()) {
					break;
				}
				index++;
			}
		}
		if (multiLine) {
			indent(false);
		}
		write(cfg.mapFormatting.after);
	}

}
