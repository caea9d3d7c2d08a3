package org.vellario.ext.org.magicwerk.brownies.core.files.fileproperties;

import java.util.function.Consumer;

import org.vellario.ext.org.magicwerk.brownies.core.files.fileinfo.FsEntryInfo;

/**
 * Factory computing several properties of an entry at once: it sets them on the entry itself.
 */
public class EntryPropertiesFactory implements IEntryPropertyFactory {

	/**
	 * The names of the properties func sets; the array is kept as given.
	 */
	final String[] names;
	final Consumer<FsEntryInfo> func;

	/**
	 * Creates a factory for the properties which sets them with the function.
	 */
	public EntryPropertiesFactory(Consumer<FsEntryInfo> func, String... names) {
		this.func = func;
		this.names = names;
	}

	/**
	 * Returns the names of the properties.
	 */
	public String[] getNames() {
		// Returns the array itself, so changes to it affect this factory.
		return names;
	}

	/**
	 * Sets the properties of the entry.
	 */
	public void eval(FsEntryInfo entry) {
		// Returns nothing: the function has to set each of its properties on the entry itself,
		// e.g. with setValue.
		func.accept(entry);
	}
}
