package org.vellario.ext.org.magicwerk.brownies.core.exceptions;

/**
 * Exception for a file operation which failed.
 */
public class FilesException extends RuntimeException {

	/**
	 * Creates an exception with the message.
	 */
	public FilesException(String msg) {
		// The message is the only content; there is no cause.
		super(msg);
	}
}
