package org.vellario.ext.org.magicwerk.brownies.core.classloader;

import org.vellario.ext.org.magicwerk.brownies.core.files.FileInfo;
import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;

/**
 * A resource found on a class path: its full path, the class path directory (or archive) it was found in and
 * its path relative to this directory, e.g. "/x/classes/a/B.class", "/x/classes" and "a/B.class".
 * A path into an archive treats the archive as directory, e.g. "/x/lib.jar/a/B.class".
 */
public class ClassPathResource {

	final FilePath classPathDir;
	final FilePath relativePath;
	final FilePath fullPath;

	ClassPathResource(FilePath classPathDir, FilePath relativePath, FilePath fullPath) {
		this.classPathDir = classPathDir;
		this.relativePath = relativePath;
		this.fullPath = fullPath;
	}

	/**
	 * Creates a resource found in the class path directory.
	 */
	public static ClassPathResource of(FilePath classPathDir, FilePath relativePath) {
		// The full path is always the directory with the relative path appended.
		return new ClassPathResource(classPathDir, relativePath, classPathDir.add(relativePath));
	}

	/**
	 * Creates a resource known by its full path and relative path only: its class path directory is empty.
	 */
	public static ClassPathResource ofPaths(FilePath fullPath, FilePath relativePath) {
		// Used when only the full and relative path are known; getClassPathDir then returns the
		// empty path.
		return new ClassPathResource(FilePath.EMPTY_PATH, relativePath, fullPath);
	}

	/**
	 * Returns the class path directory, the empty path if unknown.
	 */
	public FilePath getClassPathDir() {
		return classPathDir;
	}

	/**
	 * Returns the path relative to the class path directory.
	 */
	public FilePath getRelativePath() {
		return relativePath;
	}

	/**
	 * Returns the full path.
	 */
	public FilePath getFullPath() {
		return fullPath;
	}

	/**
	 * Returns information about the file.
	 */
	public FileInfo getFileInfo() {
		// A new FileInfo is created on each call.
		return new FileInfo(fullPath);
	}

	@Override
	public String toString() {
		return fullPath.toString();
	}
}
