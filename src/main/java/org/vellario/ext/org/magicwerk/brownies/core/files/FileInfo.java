package org.vellario.ext.org.magicwerk.brownies.core.files;

/**
 * Information about a file or directory: its path, its attributes and, if read, its content.
 * File infos are ordered by their path.
 */
public class FileInfo implements Comparable<FileInfo> {

	/**
	 * Type of a file system entry.
	 */
	public enum FileType {
		FILE,
		DIRECTORY,
		/** Archive treated as directory */
		ARCHIVE,
		/** Entry whose attributes could not be read, or neither file nor directory */
		OTHER;

		/**
		 * Returns whether this is a plain file.
		 */
		public boolean isFile() {
			// ARCHIVE is not a plain file.
			return this == FILE;
		}

		/**
		 * Returns whether this is a directory or an archive treated as directory.
		 */
		public boolean isDirectory() {
			// ARCHIVE counts as a directory, so code asking isDirectory treats archives like
			// directories.
			return this == DIRECTORY || this == ARCHIVE;
		}
	}

	/**
	 * The path alone decides order and toString.
	 */
	final FilePath path;
	/**
	 * This is null until the attributes are read; getType then returns null.
	 */
	FileAttrs.FileAttr attr;
	TextData data;

	/**
	 * Creates the info for the path, without attributes.
	 */
	public FileInfo(FilePath path) {
		this.path = path;
	}

	/**
	 * Returns the path.
	 */
	public FilePath getPath() {
		return path;
	}

	/**
	 * Returns the path as file path string.
	 */
	public String getFilePath() {
		return path.getFilePath();
	}

	/**
	 * Returns the name.
	 */
	public String getName() {
		return path.getName();
	}

	/**
	 * Returns the type, null if the attributes are not known.
	 */
	public FileType getType() {
		return (attr != null) ? attr.getType() : null;
	}

	/**
	 * Returns the content, null if it has not been read.
	 */
	public TextData getData() {
		return data;
	}

	@Override
	public int compareTo(FileInfo that) {
		// Only the path decides the order; attributes and content are ignored.
		return path.compareTo(that.path);
	}

	@Override
	public String toString() {
		return path.toString();
	}
}
