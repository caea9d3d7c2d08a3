package org.vellario.ext.org.magicwerk.brownies.core.files.fileproperties;

/**
 * Named value of a property of a file system entry.
 */
public class EntryProperty {

	/** Names of the properties every entry has: they are set when the entry is loaded. */
	static final String[] PROPERTY_DESC_NAMES = { "size", "dateModified", "entries", "numEntries", "numFiles", "numDirs" };

	/**
	 * Name and value are fixed once created; value may be null.
	 */
	final String name;
	final Object value;

	/**
	 * Creates the property.
	 */
	public EntryProperty(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Returns the names of the built-in properties: "size" of a file, "dateModified", and "entries", "numEntries",
	 * "numFiles" and "numDirs" of a directory.
	 */
	public static String[] getPropertyDescNames() {
		// A copy, so callers cannot change the shared array.
		return PROPERTY_DESC_NAMES.clone();
	}

	/**
	 * Returns the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the value.
	 */
	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
