package org.vellario.ext.org.magicwerk.brownies.core.files;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Tools for files accessed through {@link Path}.
 */
public class FileNioTools {

	/**
	 * Walks the file tree below the start, see {@link Files#walkFileTree(Path, FileVisitor)}. An IOException is
	 * thrown as UncheckedIOException.
	 */
	public static void walkFileTree(Path start, FileVisitor<? super Path> visitor) {
		try {
			Files.walkFileTree(start, visitor);
		} catch (IOException e) {
			// The IOException stays available as the cause, so callers can unwrap it without
			// handling a checked exception.
			throw new UncheckedIOException(e);
		}
	}
}
