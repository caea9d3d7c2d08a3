package org.vellario.ext.org.magicwerk.brownies.core.files.fileproperties;

import java.util.function.Function;

import org.vellario.ext.org.magicwerk.brownies.core.files.fileinfo.FsEntryInfo;

/**
 * Factory computing the value of a single property of an entry.
 */
public class EntryPropertyFactory implements IEntryPropertyFactory {

	/**
	 * The single property this factory computes.
	 */
	final String name;
	final Function<FsEntryInfo, Object> func;

	/**
	 * Creates a factory for the property which computes its value with the function.
	 */
	public EntryPropertyFactory(String name, Function<FsEntryInfo, Object> func) {
		this.name = name;
		this.func = func;
	}

	/**
	 * Returns the name of the property.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the value of the property for the entry.
	 */
	public Object eval(FsEntryInfo entry) {
		// Unlike EntryPropertiesFactory, the value is returned instead of being set on the entry.
		return func.apply(entry);
	}
}
