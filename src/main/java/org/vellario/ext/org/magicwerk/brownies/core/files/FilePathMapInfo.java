package org.vellario.ext.org.magicwerk.brownies.core.files;

import java.nio.file.Paths;

import org.vellario.ext.org.magicwerk.brownies.core.ObjectTools;

/**
 * This class stores information related to a file transformation.
 */
public class FilePathMapInfo {

	public enum Operation {
		/** No change */
		NoChange,
		/** File: no change in location, File or directory: file is renamed */
		Renamed,
		/** File or directory: no change in file name, file is moved */
		Moved,
		/** File or directory: file is renamed and moved */
		RenamedAndMoved,
	}

	FilePath srcFile;
	FilePath tgtFile;
	Operation op;
	String opDesc;

	/**
	 * Constructor.
	 *
	 * @param srcFile source file
	 * @param tgtFile target file
	 */
	public FilePathMapInfo(FilePath srcFile, FilePath tgtFile) {
		this.srcFile = srcFile;
		this.tgtFile = tgtFile;
		this.op = getOperation(srcFile, tgtFile);
		this.opDesc = getOperationDescription(srcFile, tgtFile, op);
	}

	/**
	 * Returns source file.
	 *
	 * @return source file
	 */
	public FilePath getSourceFile() {
		return srcFile;
	}

	/**
	 * Returns target file.
	 *
	 * @return target file
	 */
	public FilePath getTargetFile() {
		return tgtFile;
	}

	/**
	 * Returns transformation operation.
	 *
	 * @return operation
	 */
	public Operation getOperation() {
		return this.op;
	}

	/**
	 * Returns operation as string.
	 *
	 * @return operation string
	 */
	public String getOperationDescription() {
		return this.opDesc;
	}

	/**
	 * Returns operation as string.
	 *
	 * @return operation string
	 */
	String getOperationDescription(FilePath srcFile, FilePath tgtFile, Operation op) {
		if (op == Operation.NoChange) {
			return "No change";
		} else if (op == Operation.Renamed) {
			// Rename file
			return "Renamed to " + tgtFile.getName();
		} else {
			// The moved directory is shown relative to the source directory, as in "../other".
			String relDir = relativizeParent(srcFile, tgtFile).getPath();
			if (tgtFile.getType() != FilePath.Type.RELATIVE) {
				// If target type is absolute, we prefer to use absolute path if it is not longer
				String tgtDir = tgtFile.getDirectory();
				if ((tgtDir != null) && (tgtDir.length() <= relDir.length())) {
					relDir = tgtDir;
				}
			}
			String desc = "Moved to " + relDir;
			if (op == Operation.RenamedAndMoved) {
				desc += ", renamed to " + tgtFile.getName();
			}
			return desc;
		}
	}

	FilePath relativizeParent(FilePath srcFile, FilePath tgtFile) {
		FilePath srcDir = srcFile.getParent();
		FilePath tgtDir = tgtFile.getParent();
		// A file without a directory is taken to be in ".".
		if (srcDir == null) {
			srcDir = FilePath.of(".");
		}
		if (tgtDir == null) {
			tgtDir = FilePath.of(".");
		}
		// If only one directory is relative, it is taken from the current directory, so both are absolute.
		if (srcDir.getType() == FilePath.Type.RELATIVE && tgtDir.getType() != FilePath.Type.RELATIVE) {
			srcDir = FilePath.of(Paths.get(srcDir.getPath()).toAbsolutePath().normalize());
		} else if (tgtDir.getType() == FilePath.Type.RELATIVE && srcDir.getType() != FilePath.Type.RELATIVE) {
			tgtDir = FilePath.of(Paths.get(tgtDir.getPath()).toAbsolutePath().normalize());
		}
		return srcDir.relativize(tgtDir);
	}

	Operation getOperation(FilePath srcFile, FilePath tgtFile) {
		boolean nameChanges = !ObjectTools.equals(srcFile.getName(), tgtFile.getName());
		// Directories are compared as strings; two files without a directory both give null and
		// count as unchanged.
		boolean dirChanges = !ObjectTools.equals(srcFile.getDirectory(), tgtFile.getDirectory());
		if (nameChanges) {
			if (dirChanges) {
				return Operation.RenamedAndMoved;
			} else {
				return Operation.Renamed;
			}
		} else {
			if (dirChanges) {
				return Operation.Moved;
			} else {
				return Operation.NoChange;
			}
		}
	}

}
