package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;

/**
 * A file in a module of an application.
 */
public interface IApplicationModuleEntry extends IApplicationFile, IHasApplication {

	/**
	 * Returns the module holding the file.
	 */
	IApplicationModule getModule();

	/**
	 * Returns the path relative to the module.
	 */
	FilePath getRelativePath();

	/**
	 * Returns the path of the module joined with the relative path, null if the module has no path.
	 */
	@Override
	default FilePath getFullPath() {
		FilePath dir = getModule().getFullPath();
		// A module without a path gives null for every entry rather than a bare relative path.
		return (dir != null) ? dir.add(getRelativePath()) : null;
	}
}
