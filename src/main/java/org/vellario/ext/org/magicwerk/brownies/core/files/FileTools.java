package org.vellario.ext.org.magicwerk.brownies.core.files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.vellario.ext.de.schlichtherle.truezip.file.TArchiveDetector;
import org.vellario.ext.de.schlichtherle.truezip.file.TFile;
import org.vellario.ext.de.schlichtherle.truezip.file.TFileInputStream;
import org.vellario.ext.de.schlichtherle.truezip.fs.FsDriver;

/**
 * Tools for files. Archives and their entries are accessed through {@link TFile}.
 */
public class FileTools {

	/**
	 * Returns a TFile for the path which treats archives as plain files.
	 */
	public static TFile newTFile(String path) {
		// NULL detects no archive suffix, so a path such as "a.zip" is a plain file here, not a
		// virtual directory.
		return new TFile(path, TArchiveDetector.NULL);
	}

	/**
	 * Returns a TFile for the path. The driver (if not null) is used if the path is an archive, otherwise the path is
	 * not treated as archive. Archives below the path are detected by the drivers installed.
	 */
	public static File getArchiveFile(FilePath path, FsDriver driver) {
		String suffix = path.getNameSuffix();
		// An empty suffix has nothing to map, so only the installed drivers apply; otherwise the
		// suffix, e.g. "xyz" for "data.xyz", is mapped to driver on top of ALL.
		TArchiveDetector detector = suffix.isEmpty() ? TArchiveDetector.ALL : new TArchiveDetector(TArchiveDetector.ALL, suffix, driver);
		return new TFile(path.getFilePath(), detector);
	}

	/**
	 * Returns the plain file for the TFile if it is an archive, so it is not seen as directory, otherwise the TFile.
	 */
	public static File getNonArchiveFile(TFile file) {
		// A plain File on the same path sees the archive as a regular file, where the TFile would
		// report a directory.
		return file.isArchive() ? new File(file.getPath()) : file;
	}

	/**
	 * Returns whether the path is an existing file.
	 */
	public static boolean isFile(FilePath path) {
		return new File(path.getFilePath()).isFile();
	}

	/**
	 * Returns the attributes of the path, null if it does not exist.
	 */
	public static FileAttrs.FileAttr readFileAttrIf(FilePath path) {
		File file = new File(path.getFilePath());
		// Existence is checked first, so a missing path yields null instead of reaching
		// readFileAttr.
		return file.exists() ? FileAttrs.readFileAttr(file, true) : null;
	}

	/**
	 * Reads the content of the file (which may be an entry of an archive, or an archive read as plain file) and
	 * stores it in the file info.
	 */
	public static void readFile(FileInfo fi, TextData.Type type) {
		TFile file = new TFile(fi.getFilePath());
		// An archive itself is read byte for byte with FileInputStream, while TFileInputStream
		// reads plain files and entries inside archives. The stream is closed even if reading
		// fails.
		try (InputStream in = file.isArchive() ? new FileInputStream(file.getPath()) : new TFileInputStream(file)) {
			fi.data = new TextData(in.readAllBytes());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
