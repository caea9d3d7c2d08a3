package org.vellario.ext.org.magicwerk.brownies.core.classloader;

import java.util.Arrays;
import java.util.Comparator;

import org.vellario.ext.de.schlichtherle.truezip.file.TFile;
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
		for (FilePath elem : classPath.getElements()) {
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
			addResources(cprs, elem, new TFile(elem.getPath()), "");
		}
		return cprs;
	}

	void addResources(ClassPathResources cprs, FilePath elem, TFile dir, String relDir) {
		TFile[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files, Comparator.comparing(TFile::getName));
		for (TFile file : files) {
			String rel = relDir + file.getName();
			if (file.isDirectory()) {
				addResources(cprs, elem, file, rel + "/");
			} else {
				cprs.add(ClassPathResource.of(elem, FilePath.of(rel)));
			}
		}
	}
}
