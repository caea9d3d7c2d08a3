package org.vellario.ext.org.magicwerk.brownies.core.classloader;

import java.io.File;

import org.vellario.ext.org.magicwerk.brownies.collections.GapList;
import org.vellario.ext.org.magicwerk.brownies.collections.IList;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;

/**
 * A class path: a list of class directories and archives (jar files).
 */
public class ClassPath {

	final IList<FilePath> elements = GapList.create();

	/**
	 * Creates a class path from its elements separated by the path separator of the platform.
	 */
	public ClassPath(String classPath) {
		// Empty elements from doubled or leading separators are skipped, and split drops trailing
		// empty ones.
		for (String elem : classPath.split(File.pathSeparator)) {
			if (!elem.isEmpty()) {
				elements.add(FilePath.of(elem));
			}
		}
	}

	/**
	 * Returns the elements.
	 */
	public IList<FilePath> getElements() {
		// The live list is returned, so changes to it change the class path.
		return elements;
	}

	@Override
	public String toString() {
		return elements.toString();
	}
}
