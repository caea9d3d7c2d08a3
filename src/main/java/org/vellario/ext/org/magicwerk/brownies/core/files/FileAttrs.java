package org.vellario.ext.org.magicwerk.brownies.core.files;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

import org.vellario.ext.de.schlichtherle.truezip.file.TFile;
import org.vellario.ext.org.magicwerk.brownies.core.files.FileInfo.FileType;

/**
 * Reads the attributes of files. Only the type is read, so there are no expensive attributes to leave out (readAll).
 */
public class FileAttrs {

	/**
	 * Attributes of a file.
	 */
	public static class FileAttr {
		FileType type;

		/**
		 * Returns the type.
		 */
		public FileType getType() {
			return type;
		}

		/**
		 * Sets the type.
		 */
		public FileAttr setType(FileType type) {
			this.type = type;
			return this;
		}
	}

	/**
	 * Reads the attributes of the file. An archive (a TFile which is an archive) has type ARCHIVE.
	 */
	public static FileAttr readFileAttr(File file, boolean readAll) {
		FileType type;
		// This is tested before isDirectory so an archive gets ARCHIVE, not DIRECTORY.
		if (file instanceof TFile && ((TFile) file).isArchive()) {
			type = FileType.ARCHIVE;
		} else if (file.isDirectory()) {
			type = FileType.DIRECTORY;
		} else {
			// A path that is neither directory nor file, including one that does not exist, gets
			// OTHER.
			type = file.isFile() ? FileType.FILE : FileType.OTHER;
		}
		return new FileAttr().setType(type);
	}

	/**
	 * Reads the attributes of the path.
	 */
	public static FileAttr readFileAttr(Path path) {
		// readAll is true by default.
		return readFileAttr(path, true);
	}

	/**
	 * Reads the attributes of the path.
	 */
	public static FileAttr readFileAttr(Path path, boolean readAll) {
		try {
			// Files.readAttributes follows symbolic links by default, so a link is typed by its
			// target. A missing path fails with an UncheckedIOException.
			return readFileAttr(path, Files.readAttributes(path, BasicFileAttributes.class), readAll);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Returns the attributes of the path from the attributes already read.
	 */
	public static FileAttr readFileAttr(Path path, BasicFileAttributes attrs, boolean readAll) {
		FileType type;
		if (attrs.isDirectory()) {
			type = FileType.DIRECTORY;
		} else {
			type = attrs.isRegularFile() ? FileType.FILE : FileType.OTHER;
		}
		return new FileAttr().setType(type);
	}
}
