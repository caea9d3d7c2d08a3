/*
 * Exposes the local file system through the session model: each lookup checks the file system with
 * File and wraps the path in a new, uncached directory or file entry. getType decides the kind of
 * a path, and getEntry, getDirectory and getFile check it before wrapping, so they fail for
 * missing paths or the wrong kind. Entries are inner classes tied to the session that made them,
 * and parents and listings create further wrappers on demand. Paths are used as given and are not
 * resolved against the root.
 */
package org.vellario.ext.org.magicwerk.brownies.core.files.filesystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.vellario.ext.org.magicwerk.brownies.core.CheckTools;
import org.vellario.ext.org.magicwerk.brownies.core.files.filemodel.IDirectory;
import org.vellario.ext.org.magicwerk.brownies.core.files.filemodel.IEntry;
import org.vellario.ext.org.magicwerk.brownies.core.files.filemodel.IFile;
import org.vellario.ext.org.magicwerk.brownies.core.files.filemodel.ISession;

/**
 * Session on the local file system. Entries are read from the file system each time they are requested, paths are
 * those of {@link File}. Any local path can be accessed, the root is the directory the session was created for.
 */
public class FsSession implements ISession {

	final FsDirectory root;

	/**
	 * Creates a session with the root directory.
	 */
	public FsSession(String root) {
		this.root = new FsDirectory(new File(root));
	}

	@Override
	public IDirectory getRoot() {
		return root;
	}

	@Override
	public IEntry.Type getType(String path) {
		// A path that does not exist, or is neither a directory nor a regular file, yields null.
		File file = new File(path);
		if (file.isDirectory()) {
			return IEntry.Type.DIRECTORY;
		} else if (file.isFile()) {
			return IEntry.Type.FILE;
		} else {
			return null;
		}
	}

	@Override
	public IEntry getEntry(String path) {
		IEntry.Type type = getType(path);
		CheckTools.check(type != null, "No such file or directory: {}", path);
		return (type == IEntry.Type.DIRECTORY) ? getDirectory(path) : getFile(path);
	}

	@Override
	public IDirectory getDirectory(String path) {
		CheckTools.check(getType(path) == IEntry.Type.DIRECTORY, "No such directory: {}", path);
		return new FsDirectory(new File(path));
	}

	@Override
	public IFile getFile(String path) {
		CheckTools.check(getType(path) == IEntry.Type.FILE, "No such file: {}", path);
		return new FsFile(new File(path));
	}

	abstract class FsEntry implements IEntry {
		final File file;

		FsEntry(File file) {
			this.file = file;
		}

		@Override
		public ISession getSession() {
			// Returns the enclosing session, which FsEntryInfo uses to load the entry again when
			// it is stale.
			return FsSession.this;
		}

		@Override
		public String getName() {
			return file.getName();
		}

		@Override
		public String getPath() {
			return file.getPath();
		}

		@Override
		public ZonedDateTime getLastModifiedDate() {
			// File.lastModified gives 0 for a missing file, so this then yields the epoch in the
			// system time zone.
			return ZonedDateTime.ofInstant(Instant.ofEpochMilli(file.lastModified()), ZoneId.systemDefault());
		}

		@Override
		public IDirectory getParent() {
			File parent = file.getParentFile();
			// A path with no parent part, such as a bare name like "a.txt", has no parent
			// directory.
			return (parent != null) ? new FsDirectory(parent) : null;
		}

		@Override
		public String toString() {
			return getPath();
		}
	}

	class FsDirectory extends FsEntry implements IDirectory {
		FsDirectory(File file) {
			super(file);
		}

		@Override
		public Type getType() {
			return Type.DIRECTORY;
		}

		/**
		 * Returns the entries sorted by name, an empty list if the directory cannot be read.
		 */
		@Override
		public List<IEntry> list() {
			File[] files = file.listFiles();
			List<IEntry> entries = new ArrayList<>();
			if (files != null) {
				// File sorts by abstract path name, and its handling of case depends on the
				// platform.
				Arrays.sort(files);
				for (File f : files) {
					// Anything that is not a directory, including an entry that has vanished since
					// the listing, becomes a file entry.
					entries.add(f.isDirectory() ? new FsDirectory(f) : new FsFile(f));
				}
			}
			return entries;
		}
	}

	class FsFile extends FsEntry implements IFile {
		FsFile(File file) {
			super(file);
		}

		@Override
		public Type getType() {
			return Type.FILE;
		}

		@Override
		public long getSize() {
			return file.length();
		}

		@Override
		public InputStream getContent() {
			try {
				// The caller owns the returned stream and must close it.
				return new FileInputStream(file);
			} catch (FileNotFoundException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
