package org.vellario.ext.org.magicwerk.brownies.javassist.analyzer;

import org.vellario.ext.org.magicwerk.brownies.core.files.FileInfo;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;

/**
 * A file or directory of an application: a module or a file of a module.
 */
public interface IApplicationFile {

	/**
	 * Returns the full path, null if unknown.
	 */
	FilePath getFullPath();

	/**
	 * Returns information about the file, null if unknown.
	 */
	FileInfo getFileInfo();
}
