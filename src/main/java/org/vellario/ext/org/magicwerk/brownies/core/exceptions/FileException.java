package org.vellario.ext.org.magicwerk.brownies.core.exceptions;

import org.vellario.ext.org.magicwerk.brownies.core.files.FilePath;

/**
 * Exception for an access to a single file or directory which failed.
 */
public class FileException extends RuntimeException {

	/**
	 * Kind of access which failed.
	 */
	public enum Access {
		LIST
	}

	/**
	 * Reason of the failure.
	 */
	public enum Error {
		DIRECTORY_DOES_NOT_EXIST,
		DIRECTORY_IS_FILE
	}

	/**
	 * Creates an exception for the access to the path which failed with the error.
	 */
	public FileException(FilePath path, Access access, Error error, Throwable cause) {
		// The message is access, path and error, e.g. "LIST <path>: DIRECTORY_IS_FILE". The cause
		// may be null.
		super(access + " " + path + ": " + error, cause);
	}
}
