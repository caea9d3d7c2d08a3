package org.vellario.ext.org.magicwerk.brownies.core.files;

import java.util.Map;
import java.util.function.Function;

import org.vellario.ext.de.schlichtherle.truezip.fs.FsDriver;
import org.vellario.ext.de.schlichtherle.truezip.fs.archive.zip.JarDriver;
import org.vellario.ext.de.schlichtherle.truezip.fs.archive.zip.ZipDriver;
import org.vellario.ext.de.schlichtherle.truezip.socket.sl.IOPoolLocator;

/**
 * Resolves the archive driver of a path by the suffix of its name (case is ignored).
 */
public class FileArchiveManager implements Function<FilePath, FsDriver> {

	/**
	 * This is a shared instance, so its drivers are made once.
	 */
	static final FileArchiveManager DEFAULT = new FileArchiveManager();

	/**
	 * Map.of is immutable. Keys are lower case to match the lowered suffix.
	 */
	final Map<String, FsDriver> drivers = Map.of("zip", new ZipDriver(IOPoolLocator.SINGLETON), "jar",
			new JarDriver(IOPoolLocator.SINGLETON));

	/**
	 * Returns the manager knowing zip and jar archives.
	 */
	public static FileArchiveManager getDefault() {
		return DEFAULT;
	}

	/**
	 * Returns the driver for the path, null if it is not an archive.
	 */
	@Override
	public FsDriver apply(FilePath path) {
		// The suffix is lowered, so "JAR" and "jar" find the same driver; any other suffix gives
		// null.
		return drivers.get(path.getNameSuffix().toLowerCase());
	}
}
