package org.vellario.ext.org.magicwerk.brownies.core.classloader;

import org.vellario.ext.de.schlichtherle.truezip.file.TFile;
import org.vellario.ext.org.magicwerk.brownies.core.files.FileLister;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;

/**
 * Loads resources from the directories and archives of a class path.
 */
public class ResourceLoaderClassPath implements ResourceLoader {

	ClassPath classPath;

	/**
	 * Sets the class path.
	 */
	public ResourceLoaderClassPath setClassPath(ClassPath classPath) {
		this.classPath = classPath;
		return this;
	}

	@Override
	public ClassPathResource getResource(String resource) {
		// setClassPath must have been called first.
		for (FilePath elem : classPath.getElements()) {
			// TFile treats archives as directories, so jar elements are searched like class
			// directories.
			if (new TFile(elem.getPath(), resource).isFile()) {
				return ClassPathResource.of(elem, FilePath.of(resource));
			}
		}
		return null;
	}

	/**
	 * Returns all resources of the class path, in the order of its elements, each element sorted by path.
	 */
	public ClassPathResources listResources() {
		ClassPathResources cprs = new ClassPathResources();
		for (FilePath elem : classPath.getElements()) {
			// Elements which do not exist are skipped instead of failing.
			for (FilePath rel : new FileLister().setDir(elem).setRecursive(true).setFilesOnly().setIgnoreExistError(true)
					.listRelativeFilePaths()) {
				cprs.add(ClassPathResource.of(elem, rel));
			}
		}
		return cprs;
	}
}
